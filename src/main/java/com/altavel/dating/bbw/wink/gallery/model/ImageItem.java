/*
 * Serializable record of one image file's path, name, MIME type, add time, pixel dimensions and
 * byte size, filled partly or fully by its two constructors.
 */
package com.altavel.dating.bbw.wink.gallery.model;

import java.io.Serializable;

/**
 * This class represents a view image file
 */
public class ImageItem implements Serializable{

    public String path; // Absolute file path

    public String name; // Image name

    public String mimeType; // Image mimetype

    public long addTime; // Time it was created

    public int width;

    public int height;

    public long size;

    public ImageItem(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public ImageItem(String path, long addTime, String name, String mimeType, int width, int height, long size) {
        this.path = path;
        this.mimeType = mimeType;
        this.addTime = addTime;
        this.name = name;
        this.width = width;
        this.height = height;
        this.size = size;
    }

    /**
     * Two items match when their paths are equal ignoring case and their add times are equal; a
     * non-ImageItem argument logs the cast failure and falls back to Object identity.
     */
    @Override
    public boolean equals(Object o) {
        try{
            ImageItem other =  (ImageItem)o;
            return this.path.equalsIgnoreCase(other.path) && this.addTime == other.addTime;
        }catch (ClassCastException e){
            e.printStackTrace();
        }
        return super.equals(o);
    }
}
