package com.ixtalor.sdk.addiction;

public interface OnAntiAddictionResultCallback {

    /**
     * @param state 0 - 正常, 1 - 限制收益, 2 - 超过限定时间, 3 - 疲劳时间
     */
    void onlineTimeState(int state);
}
