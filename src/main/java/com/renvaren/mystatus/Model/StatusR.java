/*
 * Serializable response wrapper with success, message and count as strings, plus a list of StatusM
 * items.
 */
package com.renvaren.mystatus.Model;

import java.io.Serializable;
import java.util.List;

public class StatusR implements Serializable {

    public String success;
    public String message;
    public String count;
    public List<StatusM> array;
}
