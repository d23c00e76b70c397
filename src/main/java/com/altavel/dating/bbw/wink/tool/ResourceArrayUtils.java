/*
 * Turns numeric profile choices into display strings from Android string-array resources. Each
 * array is read once and cached in a static map keyed by resource id, which both lookup methods
 * share. getArrayItem uses 1-based indexes and falls back to "Ask me", and the list helpers drop
 * those fallbacks. getPreferenceItem uses 0-based indexes and falls back to "No preference".
 */
package com.altavel.dating.bbw.wink.tool;

import android.content.res.Resources;

import androidx.annotation.ArrayRes;

import com.altavel.dating.bbw.wink.BBWinkApp;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ResourceArrayUtils {

    /**
     * Filled on first use of each array id and never cleared.
     */
    private static Map<Integer, LinkedList<String>> arrayCache = new HashMap<>();

    /**
     * For an array ["A", "B", "C"], index 2 gives "B". Index 0, negative values, index 4 and an
     * unknown resource id all give "Ask me".
     */
    public static String getArrayItem(@ArrayRes int arrayId, int index) {
        if (index <= 0) {
            return "Ask me";
        }
        try {
            // The cache is filled only when an id is missing, so each array is read from resources
            // once.
            if (!arrayCache.containsKey(arrayId)) {
                String[] array = BBWinkApp.getInstance().getResources().getStringArray(arrayId);
                LinkedList<String> cache = new LinkedList<>();
                for (String item: array) {
                    cache.add(item);
                }
                arrayCache.put(new Integer(arrayId), cache);
            }
            // Comes from the cache, whether it was just filled or already stored.
            LinkedList<String> cache = arrayCache.get(arrayId);
            // Item index is start from 1.
            if ((index - 1) < cache.size()) {
                // Subtracts one to turn the 1-based index into a list position.
                return cache.get(index - 1);
            } else {
                return "Ask me";
            }
        } catch (Resources.NotFoundException ex) {
            return "Ask me";
        }
    }

    /**
     * Any item that equals "Ask me" is dropped, including a real array entry with that text, so
     * the result can be shorter than values.
     */
    public static List<String> getArrayItems(@ArrayRes int arrayId, List<Integer> values) {
        List<String> result = new LinkedList<>();
        for (Integer value: values) {
            String item = getArrayItem(arrayId, value);
            if (!"Ask me".equals(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Same as getArrayItems, returned as a String array.
     */
    public static String[] getArrayItemsAsArray(@ArrayRes int arrayId, List<Integer> values) {
        return getArrayItems(arrayId, values).toArray(new String[]{});
    }

    /**
     * Unlike getArrayItem, index 0 is a real item here: for ["A", "B", "C"], index 0 gives "A" and
     * index 2 gives "C".
     */
    public static String getPreferenceItem(@ArrayRes int arrayId, int index) {
        try {
            if (!arrayCache.containsKey(arrayId)) {
                String[] array = BBWinkApp.getInstance().getResources().getStringArray(arrayId);
                LinkedList<String> cache = new LinkedList<>();
                for (String item: array) {
                    cache.add(item);
                }
                arrayCache.put(new Integer(arrayId), cache);
            }
            LinkedList<String> cache = arrayCache.get(arrayId);
            // Negative or too-large indexes give "No preference", the same as an unknown resource
            // id.
            if (index >= 0 && index < cache.size()) {
                return cache.get(index);
            } else {
                return "No preference";
            }
        } catch (Resources.NotFoundException ex) {
            return "No preference";
        }
    }
}
