/*
 * Represents one place in a location hierarchy, linked to its parent by an id string, with an ISO
 * code and a selection flag. Equality and hashing use only id and name, so the selection flag,
 * parent and iso do not affect set or map lookups.
 */
package com.altavel.dating.bbw.wink.model;

import java.io.Serializable;

/**
 * location node
 */
public class LocationNode implements Serializable {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String PARENT = "parent";
    public static final String ISO = "iso";
    public String id;
    public String name;
    public boolean isSelected;
    public String parent;
    public String iso;

    /**
     * Empty strings rather than null let equals and hashCode run on a default node.
     */
    public LocationNode() {
        this.id = "";
        this.name = "";
        this.parent = "";
        this.iso = "";
        this.isSelected = false;
    }

    /**
     * Copies id, name, parent and iso; the copy always starts unselected.
     */
    public LocationNode cloneNode() {
        LocationNode n = new LocationNode(this.id, this.name, this.parent);
        n.iso = iso;

        return n;
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof LocationNode)) {
            return false;
        }

        LocationNode node = (LocationNode) obj;
        if (id.equals(node.id) && name.equals(node.name)) {
            return true;
        }
        return false;
    }

    /**
     * Uses id and name only, matching equals, so nodes that are equal hash the same.
     */
    public int hashCode() {
        return id.hashCode() + name.hashCode();
    }

    public String toString() {
        return "location node" + "(id:" + id + " name:" + name + ")";
    }

    /**
     * Starts with an empty iso and unselected, while id, name and parent come from the caller.
     */
    public LocationNode(String id, String name, String parent) {
        this.iso = "";
        this.isSelected = false;
        this.id = id;
        this.name = name;
        this.parent = parent;
    }
}
