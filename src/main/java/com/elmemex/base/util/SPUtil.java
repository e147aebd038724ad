/*
 * Singleton wrapper over one private SharedPreferences file, which is reached through
 * BaseConstant.application.
 */
package com.elmemex.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elmemex.base.BaseConstant;

public class SPUtil {

    private static final String FILE_NAME = "base_sp";

    private static final SPUtil INSTANCE = new SPUtil();

    private SPUtil() {
    }

    public static SPUtil getInstance() {
        return INSTANCE;
    }

    private SharedPreferences sp() {
        // Looked up on every call, so nothing is cached before BaseApplication.onCreate sets
        // application. Calling earlier throws.
        return BaseConstant.INSTANCE.getApplication().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // A missing key returns null, unlike the other getters, which take a default.
        return sp().getString(key, null);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background. A read in the same process sees the new value at
        // once.
        sp().edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return sp().getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }
}
