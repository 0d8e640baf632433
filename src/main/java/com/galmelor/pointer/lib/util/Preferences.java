/*
 * Reads and writes the app's private "settings" SharedPreferences, which are opened on the first
 * get or put. Every put goes into one shared editor, so the getters keep returning the stored
 * values until commit() writes the whole batch at once. Each getInstance call builds a new object
 * with its own editor, so the puts and their commit must go through the same instance.
 */
package com.galmelor.pointer.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings (update state and the downloaded update's name, checksum and version).
 * Changes are kept in one editor until commit().
 */
public final class Preferences {

    private final Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private Preferences(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Preferences getInstance(Context context) {
        return new Preferences(context);
    }

    /**
     * Calling open again replaces the editor, which drops any puts not yet committed.
     */
    public void open() {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    private SharedPreferences prefs() {
        if (null == prefs)
            open();
        return prefs;
    }

    private SharedPreferences.Editor editor() {
        // Opens the preferences on demand, which also sets the editor before the first put.
        prefs();
        return editor;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public void putBoolean(String key, boolean value) {
        editor().putBoolean(key, value);
    }

    public void putLong(String key, long value) {
        editor().putLong(key, value);
    }

    public void putString(String key, String value) {
        editor().putString(key, value);
    }

    public void commit() {
        // Writes synchronously on the calling thread; the same editor can then take further puts.
        editor().commit();
    }
}
