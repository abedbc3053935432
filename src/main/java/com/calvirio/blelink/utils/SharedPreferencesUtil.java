package com.calvirio.blelink.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings (e.g. "language"), kept in one SharedPreferences file. initSharedPreferences must
 * run first (MyApplication.onCreate).
 */
public class SharedPreferencesUtil {
    private static final String FILE_NAME = "blelink";
    private static SharedPreferences sharedPreferences;

    public static void initSharedPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 0 when the key was never written.
     */
    public static int getInt(String key) {
        return sharedPreferences.getInt(key, 0);
    }

    public static void writeInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }
}
