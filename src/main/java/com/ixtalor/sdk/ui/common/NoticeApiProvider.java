/*
 * Fetches the notice for the stored token. Only when the server reports success with a non-empty
 * content string is it shown in a MsgAlertDialog titled as a notice, with the default cancel
 * button.
 */
package com.ixtalor.sdk.ui.common;

import android.app.Activity;

import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 公告: 有内容时弹出
 */
public class NoticeApiProvider implements INoticeApiProvider {

    @Override
    public void getNoticeContent(final Activity activity) {
        Map<String, String> params = new HashMap<>();
        params.put("token", AccountManager.with().getToken());
        ClientRequest.with().post(HostConstants.notice, params, new ClientRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                // All three conditions must hold; for example, code 1 with an empty content string
                // shows nothing.
                if (result.optInt("code") == 1 && data != null && TextHelper.isNotEmpty(data.optString("content"))) {
                    new MsgAlertDialog.Builder()
                            .setTitle("公告")
                            .setMessage(data.optString("content"))
                            .show(activity.getFragmentManager());
                }
            }
        });
    }
}
