/*
 * Posts a login or logout event to the report endpoint with the stored token, the type code and
 * the host app's package name. It only logs the server message or the failure. Nothing is returned
 * to the caller, and the activity held from construction is used only to read the package name.
 */
package com.ixtalor.sdk.report;

import android.app.Activity;

import com.ixtalor.core.util.LogHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录与注销上报
 */
public class ReportTaskProvider implements IReportTaskProvider {
    private final Activity activity;

    public ReportTaskProvider(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void send(final int type) {
        Map<String, String> params = new HashMap<>();
        params.put("token", AccountManager.with().getToken());
        // The type is 1 for login and 0 for logout, sent as its decimal string.
        params.put("type", String.valueOf(type));
        params.put("package_name", activity.getPackageName());
        ClientRequest.with().post(HostConstants.report, params, new ClientRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                LogHelper.d("上报" + type + "：" + result.optString("msg"));
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogHelper.e("上报失败：" + ex.getMessage());
            }
        });
    }
}
