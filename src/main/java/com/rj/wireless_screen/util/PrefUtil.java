/*
 * Reads and writes string values in a named private preferences file, with one file per fileName
 * argument.
 */
package com.rj.wireless_screen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PrefUtil {
    public static String getString(Context app, String fileName, String key) {
        SharedPreferences prefs = app.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        String value = null;

        if (prefs != null) {
            // Returns null when the key has never been stored.
            value = prefs.getString(key, null);
        }

        return value;
    }

    public static void putString(Context context, String fileName, String key, String value) {
        // TextUtils.isEmpty is true for a null or empty key, and such keys are skipped without
        // writing.
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = context.getSharedPreferences(fileName,
                    Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

}
