/*
 * A process-wide singleton that turns a logout into a local broadcast. When that broadcast is
 * handed back, it fans the result code out to every registered logout callback.
 * setLogoutResultCallbackEvent derives the result from whether a token is still stored, so it
 * reports success only if it runs after the token has been cleared.
 */
package com.ixtalor.sdk.ui.auth;

import android.app.Activity;
import android.content.Intent;

import com.ixtalor.core.content.LocalBroadcastManager;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.db.AccountManager;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 注销结果的分发
 */
public class UserApiDispatcher {
    private static final UserApiDispatcher INSTANCE = new UserApiDispatcher();
    private static final String EXTRA_LOGOUT_RESULT = "auth_logout_result";
    /**
     * A copy-on-write set ignores a callback added twice and lets callbacks be added while a
     * notification loop is iterating.
     */
    private final CopyOnWriteArraySet<XTApiCallbacks.OnLogoutCallbacks> logoutCallbacks = new CopyOnWriteArraySet<>();

    public static UserApiDispatcher with() {
        return INSTANCE;
    }

    public void addLogoutCallback(XTApiCallbacks.OnLogoutCallbacks callbacks) {
        logoutCallbacks.add(callbacks);
    }

    /**
     * 发送注销结果: 已无保存的token为1, 否则为-1
     */
    public void setLogoutResultCallbackEvent(Activity activity) {
        // Without an activity no broadcast is sent, so registered callbacks are not notified.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Constant.getAction(activity, ".AuthLogoutEvent"));
        // An empty stored token yields 1 for success; any remaining token yields -1.
        intent.putExtra(EXTRA_LOGOUT_RESULT, TextHelper.isEmpty(AccountManager.with().getToken()) ? 1 : -1);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    public void notifyOnLogoutCallback(Intent intent) {
        // A broadcast without the extra is reported as -1.
        int result = intent.getIntExtra(EXTRA_LOGOUT_RESULT, -1);
        for (XTApiCallbacks.OnLogoutCallbacks callbacks : logoutCallbacks) {
            callbacks.onCallback(result);
        }
    }
}
