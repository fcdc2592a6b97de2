/*
 * The SDK's SharedPreferences file, named by initPreference (the host's folder name). getInstance
 * is null until initPreference has run. Reads of a key stored with another type throw
 * ClassCastException; SdkPreferenceUtil relies on that for old string-typed version numbers.
 */
package com.qmzn.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PreferenceUtil {

    private static final String TAG = "PreferenceUtil";

    private static volatile PreferenceUtil instance;

    private final SharedPreferences sp;

    private PreferenceUtil(SharedPreferences sp) {
        this.sp = sp;
    }

    public static void initPreference(Context context, String name) {
        instance = new PreferenceUtil(context.getSharedPreferences(name, Context.MODE_PRIVATE));
        Log.i(TAG, "preferences: " + name);
    }

    public static PreferenceUtil getInstance() {
        return instance;
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void setString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    public void setLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }

    public void clearSharePreference() {
        sp.edit().clear().apply();
    }
}
