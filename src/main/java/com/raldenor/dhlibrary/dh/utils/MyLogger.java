/*
 * Logs under one fixed tag; String.valueOf turns a null message into "null".
 */
package com.raldenor.dhlibrary.dh.utils;

import android.util.Log;

public class MyLogger {

    private static final String TAG = "RaldeNor";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
