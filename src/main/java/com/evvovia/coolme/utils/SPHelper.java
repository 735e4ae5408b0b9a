/*
 * Wraps the single coolme_sp preferences file behind static getters and setters that each take a
 * context, so callers never name the file. Single-value puts use apply, which returns at once and
 * writes in the background. Editor collects several puts and writes them with one blocking commit.
 * On an Editor, begin must be called before any put, because begin creates the underlying editor.
 */
package com.evvovia.coolme.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's own private preferences file. Single writes are applied
 * asynchronously; newEditor batches several writes into one commit.
 */
public class SPHelper {

    private static final String PREFERENCE_NAME = "coolme_sp";

    /**
     * Looked up on every call; the framework returns the same cached instance for a given name
     * within a process.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply updates the in-memory values at once, so a get right after it sees the new value
        // before the disk write finishes.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPreferences(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defValue) {
        return getPreferences(context).getFloat(key, defValue);
    }

    public static void putFloat(Context context, String key, float value) {
        getPreferences(context).edit().putFloat(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static Editor newEditor(Context context) {
        return new Editor(getPreferences(context));
    }

    /**
     * Collects the puts made after begin() and writes them together on commit().
     */
    public static class Editor {

        private final SharedPreferences mPreferences;
        /**
         * Null until begin, so a put or commit before then throws NullPointerException. Calling
         * begin again drops any puts that were not yet committed.
         */
        private SharedPreferences.Editor mEditor;

        private Editor(SharedPreferences preferences) {
            mPreferences = preferences;
        }

        public Editor begin() {
            mEditor = mPreferences.edit();
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            mEditor.putBoolean(key, value);
            return this;
        }

        public Editor putInt(String key, int value) {
            mEditor.putInt(key, value);
            return this;
        }

        public Editor putFloat(String key, float value) {
            mEditor.putFloat(key, value);
            return this;
        }

        public Editor putString(String key, String value) {
            mEditor.putString(key, value);
            return this;
        }

        /**
         * Writes the batch synchronously and returns whether it reached storage.
         */
        public boolean commit() {
            return mEditor.commit();
        }
    }
}
