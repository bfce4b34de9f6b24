/*
 * Shows a short toast through the application context, or only logs the message when no
 * Application is registered yet.
 */
package com.ixtalor.core.util;

import android.widget.Toast;

import com.ixtalor.core.provider.ApplicationWrapper;

public class ToastHelper {

    public static void show(String msg) {
        if (ApplicationWrapper.context() == null) {
            LogHelper.d(msg);
            return;
        }
        // Toast.makeText needs a thread with a Looper, so callers off the main thread must post
        // here first.
        Toast.makeText(ApplicationWrapper.context(), msg, Toast.LENGTH_SHORT).show();
    }
}
