/*
 * Serializable holder for one image: its name, file, path, decoded bitmap, a "from" string, and
 * saved and uploaded flags.
 */
package com.renvaren.mystatus.Model;

import android.graphics.Bitmap;

import java.io.File;
import java.io.Serializable;

public class ImagesM implements Serializable {

    public boolean isSaved = false;
    public boolean isUploaded = false;

    public String name;
    public File file;
    public Bitmap bitmap;
    public String path;
    public String from;
}
