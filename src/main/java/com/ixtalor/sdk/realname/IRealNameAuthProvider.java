/*
 * Interface for real-name checks. setVisitors and setOnlineTimeOut return the provider, so they
 * can be chained before the dialog is shown.
 */
package com.ixtalor.sdk.realname;

import android.app.Activity;

public interface IRealNameAuthProvider {

    IRealNameAuthProvider setVisitors(boolean isVisitors);

    IRealNameAuthProvider setOnlineTimeOut(boolean isTimeOut);

    void setOnRealNameAuthResultCallback(OnRealNameAuthResultCallback callback);

    void showRealNameAuthAlertDialog(Activity activity);
}
