/*
 * Stores one boolean under a fixed key in a private preferences file. setLogin writes with apply,
 * which updates memory at once and saves to disk in the background, and isLoggedIn reads false
 * when nothing has been written.
 */
package com.belderia.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether the driver is signed in, in the app's shared preferences.
 */
public class SessionManager {
    private static final String PREF_NAME = "BelderiaLogin";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";

    private SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLogin(boolean isLoggedIn) {
        pref.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).apply();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }
}
