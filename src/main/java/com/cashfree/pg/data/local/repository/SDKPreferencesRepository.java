/*
 * Keeps the payment's string entries in one static map shared by every instance, so a value set
 * through one repository is read through any other. removeTransactionalData cuts the map down to
 * the three setting keys, and archive replaces the SharedPreferences file "SDKPreferences" with
 * the map's current entries.
 */
package com.cashfree.pg.data.local.repository;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One store for the payment's order and settings, shared by all instances.
 */
public class SDKPreferencesRepository {
    private static final Map<String, String> prefs = new HashMap<>();
    private static final List<String> SETTINGS = Arrays.asList("stage", "orientation", "confirmOnExit");

    public String getPref(String key, String defaultValue) {
        // A key stored with a null value returns null here, not the default, because containsKey
        // is true for it.
        return prefs.containsKey(key) ? prefs.get(key) : defaultValue;
    }

    public void setPref(String key, String value) {
        prefs.put(key, value);
    }

    /**
     * Drops the order's entries and keeps the settings.
     */
    public void removeTransactionalData() {
        // Removing through the key set view removes those entries from the map itself.
        prefs.keySet().retainAll(SETTINGS);
    }

    public void archive(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SDKPreferences", Context.MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, String> entry : prefs.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }
}
