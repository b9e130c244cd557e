/*
 * Reads, writes and removes single typed entries in the app's one preference file, opening it by
 * name on each call so callers only pass a Context. Writes use apply(), which updates the
 * in-memory values at once and saves to disk in the background, so a read right after a write sees
 * the new value. Missing keys read as false, "" or 0 depending on the getter.
 */
package com.quaritec.massagechair.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All app preferences share one file, "uLove", opened in private mode.
 */
public class SharedPrefHelper {
    private static final String PREF_NAME = "uLove";

    /**
     * Removing a key that was never stored does nothing.
     */
    public static void remove(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(name).apply();
    }

    public static void setPref(Context context, String name, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(name, value).apply();
    }

    public static void setPref(Context context, String name, String value) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(name, value).apply();
    }

    public static void setPref(Context context, String name, int value) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(name, value).apply();
    }

    /**
     * A key stored with a different type, such as a string read here, throws ClassCastException
     * rather than returning the default.
     */
    public static boolean getBooleanPref(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(name, false);
    }

    public static String getStringPref(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getString(name, "");
    }

    public static int getIntPref(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(name, 0);
    }

}
