// Stand-in for the host bridge SDK's ToastUtils: shows short messages on the game's activity.
package com.veltevio.sdk.util;

import android.app.Activity;
import android.widget.Toast;

import com.veltevio.sdk.bridge.IBridgeApi;

public class ToastUtils {

    /** Shows a short toast; does nothing when no activity has been attached. */
    public static void show(String text) {
        Activity activity = IBridgeApi.getActivity();
        if (activity != null) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }
}
