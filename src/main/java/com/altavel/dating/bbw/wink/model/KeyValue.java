/*
 * Both fields are public and mutable, and the value may be any object or null.
 */
package com.altavel.dating.bbw.wink.model;

/**
 * key and value pair
 *
 */
public class KeyValue {
    public String name;
    public Object value;

    public KeyValue() {}

    public KeyValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
