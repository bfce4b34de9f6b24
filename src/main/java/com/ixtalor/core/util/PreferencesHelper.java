/*
 * A singleton over one private SharedPreferences file, fetched again on each call from
 * ApplicationWrapper's context. It only works after an activity has been registered, because
 * before that the context is null.
 */
package com.ixtalor.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtalor.core.provider.ApplicationWrapper;

public class PreferencesHelper {
    private static final PreferencesHelper DEFAULT = new PreferencesHelper();

    public static PreferencesHelper getDefault() {
        return DEFAULT;
    }

    private SharedPreferences preferences() {
        return ApplicationWrapper.context().getSharedPreferences("xt_sdk_preferences", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        // A missing key reads as false.
        return preferences().getBoolean(key, false);
    }

    public String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public void put(String key, String value) {
        // apply makes the value visible in memory at once and writes it to disk in the background.
        preferences().edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
