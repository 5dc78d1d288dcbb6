package de.blinkt.openvpn.utils;

import android.content.Context;

import de.blinkt.openvpn.activities.LoginActivity;

/**
 * Reads and writes the user's preferences, the same file LoginActivity and MainActivity use.
 */
public class SharePrefUtil {

    public static void saveString(Context context, String key, String value) {
        context.getSharedPreferences(LoginActivity.PREF, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(LoginActivity.PREF, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
