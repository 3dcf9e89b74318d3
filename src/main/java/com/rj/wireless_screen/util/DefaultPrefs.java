/*
 * Stores and reads long values in one private preferences file shared by all keys; a missing key
 * reads as 0.
 */
package com.rj.wireless_screen.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DefaultPrefs {

    public static void putLong(Context context, long value, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences("key_default_save", Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        // apply updates memory at once and writes to disk asynchronously.
        editor.apply();
    }

    public static long getLong(Context context, String key) {

        SharedPreferences prefs = context.getSharedPreferences("key_default_save", Context.MODE_PRIVATE);
        // An absent key returns 0, the same as a stored 0, so callers such as LogUtil treat 0 as
        // unset.
        if (prefs.contains(key)) {
            return prefs.getLong(key, 0);
        }
        return 0;
    }
}
