/*
 * Wraps one private SharedPreferences file as string keys and values, with "" standing in for a
 * missing key.
 */
package com.brireria.walletapp.task;

import android.content.Context;
import android.content.SharedPreferences;

/** Small string settings kept in SharedPreferences (gesture password, rates, chosen coin...). */
public class LocalUserInfo {

    private static final String PREFS_NAME = "local_user_info";

    private final SharedPreferences preferences;

    private LocalUserInfo(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static LocalUserInfo getInstance(Context context) {
        // Each call builds a new wrapper, but all of them share the same preferences file.
        return new LocalUserInfo(context);
    }

    /** The stored value, or "" when the key is absent. */
    public String getUserInfo(String key) {
        return preferences.getString(key, "");
    }

    public void setUserInfo(String key, String value) {
        // apply writes to disk in the background, but SharedPreferences updates its in-memory copy
        // at once, so an immediate read sees the new value.
        preferences.edit().putString(key, value).apply();
    }
}
