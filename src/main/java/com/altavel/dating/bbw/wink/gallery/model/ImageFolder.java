/*
 * Named group of image items. With the name-only constructor the list starts unset and is created
 * on the first accepted addition.
 */
package com.altavel.dating.bbw.wink.gallery.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class represents a folder in the android system that contains images
 */
public class ImageFolder implements Serializable {

    public String              name;
    public ArrayList<ImageItem> images;

    public ImageFolder(String name) {
        this.name = name;
    }

    public ImageFolder(String name, ArrayList<ImageItem> photos) {
        this.name = name;
        this.images = photos;
    }

    /**
     * Skips null items and items whose path is empty, so the list holds only items that have a
     * path; the list itself is created lazily here.
     */
    public void addImage(ImageItem image) {
        if(image != null) {
            if(image.path.length() > 0) {
                if(images == null)
                    images = new ArrayList<>();
                images.add(image);
            }
        }
    }

    @Override
    public String toString() {
        return "Folder{" +
                "name='" + name + '\'' +
                ", images=" + images +
                '}';
    }
}
