// Stand-in for the host bridge SDK's ManifestUtils: reads the app's manifest meta-data.
package com.veltevio.sdk.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.veltevio.sdk.bridge.IBridgeApi;

public class ManifestUtils {

    /** The application's meta-data, or null without an activity or when the lookup fails. */
    public static Bundle getManifestMetaData() {
        Activity activity = IBridgeApi.getActivity();
        if (activity == null) {
            return null;
        }
        try {
            PackageManager pm = activity.getPackageManager();
            return pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            return null;
        }
    }
}
