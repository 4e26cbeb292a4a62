/*
 * Wraps the private "mf_ecache" SharedPreferences file as a string cache. Each get builds a new
 * wrapper over the same file, so values are shared between calls.
 */
package com.dropbox.mfsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small persistent key-value cache, for the login token among others.
 */
public class ECache {

    private final SharedPreferences preferences;

    private ECache(Context context) {
        preferences = context.getSharedPreferences("mf_ecache", Context.MODE_PRIVATE);
    }

    public static ECache get(Context context) {
        return new ECache(context);
    }

    public String getAsString(String key) {
        // Returns null when the key is absent.
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        // apply makes the value visible to later reads at once and writes it to disk in the
        // background.
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
