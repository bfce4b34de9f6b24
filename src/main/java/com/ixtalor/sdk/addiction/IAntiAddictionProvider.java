/*
 * Interface for the anti-addiction provider. setVisitors and setOnlineTimeOut return the provider
 * so the calls can be chained. startTask takes whether an ID card is on record, the registered
 * callback takes int online-time states, and three methods show dialogs on an Activity.
 */
package com.ixtalor.sdk.addiction;

import android.app.Activity;
import android.content.Context;

public interface IAntiAddictionProvider {

    void setOnAntiAddictionCallback(OnAntiAddictionResultCallback callback);

    IAntiAddictionProvider setVisitors(boolean isVisitors);

    IAntiAddictionProvider setOnlineTimeOut(boolean isTimeOut);

    void startTask(boolean hasIdCard);

    void finishTask(Context context);

    void onDestroy();

    void showAntiAddictionAlertDialog(Activity activity, boolean hasIdCard, boolean cancelable);

    void showNonRealNamePlayerTimeOutOnlineDialog(Activity activity);

    void showRealNamePlayerOnlineTimeOutDialog(Activity activity);
}
