/*
 * Sends debug and error logs under one fixed tag.
 */
package com.ixtalor.core.util;

import android.util.Log;

public class LogHelper {
    private static final String TAG = "XTSDK";

    public static void d(String msg) {
        // String.valueOf turns a null message into the text null, because android.util.Log rejects
        // a null message.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
