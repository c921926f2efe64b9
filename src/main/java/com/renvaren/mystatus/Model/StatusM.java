/*
 * Serializable record of one status item held as string fields, plus an isDownloaded flag that
 * starts false.
 */
package com.renvaren.mystatus.Model;

import java.io.Serializable;

public class StatusM implements Serializable {

    public boolean isDownloaded = false;

    public String status_id;
    public String status_name;
    public String status_path;
    public String file_type;
    public String is_public;
}
