/*
 * Serializable update record whose string fields all start as empty strings rather than null.
 */
package com.renvaren.mystatus.Model;

import java.io.Serializable;

public class UpdateM implements Serializable {

    public String success = "";
    public String message = "";
    public String app_version = "";
    public String description = "";
    public String new_feature = "";

}
