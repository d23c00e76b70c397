/*
 * Reads and writes typed values in named groups, opening the group's private SharedPreferences on
 * every call instead of holding it. Writes go through apply, so they are queued for disk while the
 * in-memory values change at once. getMap and putMap form a pair: putMap stores every float or
 * double as a float, and getMap turns floats back into Double.
 */
package com.altavel.dating.bbw.wink.tool;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Key/value store in named groups; each group is one SharedPreferences file.
 */
public class PreferenceStore2 {
    private final Context context;

    public PreferenceStore2(Context context) {
        this.context = context;
    }

    private SharedPreferences group(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as 0, so a stored 0 and an absent key cannot be told apart; getLong
     * behaves the same way.
     */
    public int getInt(String group, String key) {
        return group(group).getInt(key, 0);
    }

    public long getLong(String group, String key) {
        return group(group).getLong(key, 0);
    }

    /**
     * A missing key gives the empty string rather than null.
     */
    public String getString(String group, String key) {
        return group(group).getString(key, "");
    }

    /**
     * A copy of every value in the group; a floating-point value comes back as the Double putMap took.
     */
    public Map<String, Object> getMap(String group) {
        Map<String, Object> map = new HashMap<>(group(group).getAll());
        // Each Float is widened through its string form, so 0.1f comes back as 0.1 rather than the
        // 0.10000000149011612 that a direct cast to double would give.
        map.replaceAll((key, value) -> value instanceof Float ? Double.valueOf(value.toString()) : value);
        return map;
    }

    public void putInt(String group, String key, int value) {
        group(group).edit().putInt(key, value).apply();
    }

    public void putLong(String group, String key, long value) {
        group(group).edit().putLong(key, value).apply();
    }

    public void putString(String group, String key, String value) {
        group(group).edit().putString(key, value).apply();
    }

    /**
     * Merges the entries into the group, each under its own type; a null value removes its key.
     */
    public void putMap(String group, Map<String, ?> values) {
        SharedPreferences.Editor editor = group(group).edit();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                editor.remove(entry.getKey());
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Float || value instanceof Double) {
                // Doubles are narrowed to float, so 0.1 is stored as 0.1f and read back by getMap
                // as 0.1. A double beyond float range, such as 1e40, becomes Infinity.
                editor.putFloat(entry.getKey(), ((Number) value).floatValue());
            } else {
                // Any other type, a Set included, is stored by its toString and reads back as a
                // String.
                editor.putString(entry.getKey(), value.toString());
            }
        }
        // One apply after the loop, so all entries land as a single edit.
        editor.apply();
    }

    /**
     * Clears every key in the group; the two-argument overload removes just one key.
     */
    public void remove(String group) {
        group(group).edit().clear().apply();
    }

    public void remove(String group, String key) {
        group(group).edit().remove(key).apply();
    }
}
