/*
 * Loads typefaces from the app's assets and keeps each in a static map keyed by asset name, so
 * later calls with the same name reuse the first Typeface.
 */
package com.altavel.dating.bbw.wink.tool;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the assets folder, each loaded once.
 */
public class FontCache {
    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * Synchronized so that the cache check and the put happen as one step, and two threads asking
     * for a new name cannot both load it.
     */
    public static synchronized Typeface getTypeface(String name, Context context) {
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), name);
            cache.put(name, typeface);
        }
        return typeface;
    }
}
