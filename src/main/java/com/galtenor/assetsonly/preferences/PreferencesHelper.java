/*
 * Thin static wrappers over named private SharedPreferences files: each call opens the file by
 * name and reads one key with a default, writes it or removes it. Writes use apply, which updates
 * memory at once, so a later get in the same process sees the value, while the disk write happens
 * asynchronously.
 */
package com.galtenor.assetsonly.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按名字读写SharedPreferences.
 */
public class PreferencesHelper {
    private static SharedPreferences prefs(Context context, String name) {
        // The platform caches instances by name, so opening the file on every call does not reread
        // it each time.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String name, String key, boolean def) {
        // def is returned for an absent key; a key stored with another type throws
        // ClassCastException.
        return prefs(context, name).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String name, String key, boolean value) {
        prefs(context, name).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String name, String key, int def) {
        return prefs(context, name).getInt(key, def);
    }

    public static void putInt(Context context, String name, String key, int value) {
        prefs(context, name).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String name, String key, long def) {
        return prefs(context, name).getLong(key, def);
    }

    public static void putLong(Context context, String name, String key, long value) {
        prefs(context, name).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String name, String key, String def) {
        return prefs(context, name).getString(key, def);
    }

    public static void putString(Context context, String name, String key, String value) {
        prefs(context, name).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String name, String key) {
        // Removing a key that is absent has no effect.
        prefs(context, name).edit().remove(key).apply();
    }
}
