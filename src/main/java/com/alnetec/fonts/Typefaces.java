/*
 * Caches asset typefaces by path in one static map, so each font file is read once per process and
 * every later call gets the same object back.
 */
package com.alnetec.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the assets once and keeps them for the process.
 */
public class Typefaces {

    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * Returns the asset typeface of the given file name, or null when it can't be loaded.
     */
    public static Typeface get(Context context, String assetPath) {
        // The lock makes check, load and store one step, so two threads can't load the same path
        // at once.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    cache.put(assetPath, Typeface.createFromAsset(context.getAssets(), assetPath));
                } catch (Exception e) {
                    Log.e("Typefaces", "Could not get typeface '" + assetPath + "': " + e.getMessage());
                    // A failed load is not put in the map, so the next call for that path tries
                    // the asset again.
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
