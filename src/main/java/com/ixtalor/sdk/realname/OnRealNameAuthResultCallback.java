/*
 * Receives either a completed real-name check with its details or a cancellation with three flags.
 */
package com.ixtalor.sdk.realname;

public interface OnRealNameAuthResultCallback {

    void onRealNameAuthCompleted(int authState, String uId, String realName, String cardId);

    void onRealNameAuthCancel(boolean isVisitors, boolean isMinor, boolean isTimeOut);
}
