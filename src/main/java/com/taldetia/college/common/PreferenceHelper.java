/*
 * Thin static wrappers over the app's default SharedPreferences, so every key lives in one shared
 * store whatever Context is passed. Writes go through commit(), which blocks until the value is
 * written to disk, and its success result is discarded.
 */
package com.taldetia.college.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

public class PreferenceHelper {
    public static void setLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }

    public static void setInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    /**
     * Takes a boxed Boolean; passing null throws NullPointerException when it is unboxed for
     * putBoolean.
     */
    public static void setBoolean(Context context, String key, Boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void setString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getString(Context context, String key) {
        return getStringOrDefault(context, key, null);
    }

    public static String getStringOrDefault(Context context, String key, String default_value) {
        return getPreferences(context).getString(key, default_value);
    }

    public static boolean getBoolean(Context context, String key, boolean default_) {
        return getPreferences(context).getBoolean(key, default_);
    }

    public static boolean getBooleanOrFalse(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    /**
     * A missing key and a stored -1 both return -1, so the two cannot be told apart.
     */
    public static int getIntOrMinusOne(Context context, String key) {
        return getInt(context, key, -1);
    }

    public static int getInt(Context context, String key, int default_) {
        return getPreferences(context).getInt(key, default_);
    }

    public static long getLong(Context context, String key, long default_) {
        return getPreferences(context).getLong(key, default_);
    }

    public static void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).commit();
    }

    /**
     * Each getter throws ClassCastException if the key was stored with a different type.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
