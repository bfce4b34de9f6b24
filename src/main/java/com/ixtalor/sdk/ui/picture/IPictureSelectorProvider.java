/*
 * Opens a picture picker from an Activity; the Activity's onActivityResult arguments are then
 * passed on to it to deliver the pick.
 */
package com.ixtalor.sdk.ui.picture;

import android.app.Activity;
import android.content.Intent;

import com.ixtalor.sdk.XTApiCallbacks;

public interface IPictureSelectorProvider {

    void show(Activity activity, XTApiCallbacks.OnPictureSelectedCallbacks callbacks);

    void setOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
