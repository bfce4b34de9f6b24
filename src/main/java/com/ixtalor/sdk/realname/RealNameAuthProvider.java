/*
 * Collects a real name and ID number through RealNameAuthDialog, posts them with the stored token
 * to the real-name endpoint, and reports the outcome to one result callback. The flags set by
 * setVisitors and setOnlineTimeOut are read only when the dialog is cancelled. They are passed
 * back on cancel along with whether the stored ID card belongs to a minor. On success the name and
 * ID are saved to AccountManager before the dialog closes and the completion callback fires. On a
 * server rejection the message is toasted and the dialog stays open for another try.
 */
package com.ixtalor.sdk.realname;

import android.app.Activity;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 实名认证: 姓名与身份证号
 */
public class RealNameAuthProvider implements IRealNameAuthProvider {
    private boolean isVisitors;
    private boolean isTimeOut;
    private OnRealNameAuthResultCallback callback;

    /**
     * Returns this so calls can be chained. The value is read at cancel time, so it must be set
     * before the user can cancel.
     */
    @Override
    public IRealNameAuthProvider setVisitors(boolean isVisitors) {
        this.isVisitors = isVisitors;
        return this;
    }

    @Override
    public IRealNameAuthProvider setOnlineTimeOut(boolean isTimeOut) {
        this.isTimeOut = isTimeOut;
        return this;
    }

    @Override
    public void setOnRealNameAuthResultCallback(OnRealNameAuthResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void showRealNameAuthAlertDialog(Activity activity) {
        final RealNameAuthDialog dialog = new RealNameAuthDialog();
        dialog.setOnSubmitCallback(new Callback.Callable<String[]>() {
            @Override
            public void call(String[] nameAndIdCard) {
                // The dialog submits a two-element array: index 0 is the name and index 1 is the
                // ID number.
                requestRealNameAuth(dialog, nameAndIdCard[0], nameAndIdCard[1]);
            }
        });
        dialog.setOnCancelCallback(new Callback.Callable<Void>() {
            @Override
            public void call(Void result) {
                // The minor check uses the ID card already stored for the account, not anything
                // typed into the dialog.
                if (callback != null)
                    callback.onRealNameAuthCancel(isVisitors, isMinor(AccountManager.with().getIdCard()), isTimeOut);
            }
        });
        dialog.showDialog(activity.getFragmentManager());
    }

    /**
     * 服务端认证通过后保存并回调, 未通过时提示且认证框保留
     */
    private void requestRealNameAuth(final RealNameAuthDialog dialog, final String realName, final String idCard) {
        Map<String, String> params = new HashMap<>();
        params.put("token", AccountManager.with().getToken());
        params.put("real_name", realName);
        params.put("id_card", idCard);
        ClientRequest.with().post(HostConstants.realNameAuth, params, new ClientRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // Only code 1 counts as success. A missing code reads as 0 through optInt and is
                // treated as a rejection, which leaves the dialog open.
                if (result.optInt("code") != 1) {
                    ToastHelper.show(result.optString("msg"));
                    return;
                }
                // The new values are saved before the callback fires, so a listener reading
                // AccountManager sees them.
                AccountManager.with().saveRealName(realName, idCard);
                dialog.dismissAllowingStateLoss();
                if (callback != null)
                    callback.onRealNameAuthCompleted(1, AccountManager.with().getUid(), realName, idCard);
            }
        });
    }

    /**
     * 身份证号中的出生日期(15位为yyMMdd, 18位为yyyyMMdd)计算年龄是否未满18岁
     */
    private boolean isMinor(String idCard) {
        // An ID of any length other than 15 or 18 is treated as an adult rather than as an error.
        if (idCard.length() != 15 && idCard.length() != 18) {
            return false;
        }
        // A 15-digit ID holds a two-digit year at positions 6 to 11, so for example "850312"
        // becomes "19850312". An 18-digit ID already carries the full yyyyMMdd at positions 6 to
        // 13.
        String birthday = idCard.length() == 15 ? "19" + idCard.substring(6, 12) : idCard.substring(6, 14);
        try {
            Calendar adult = Calendar.getInstance();
            // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
            // into a later date instead of failing.
            adult.setTime(new SimpleDateFormat("yyyyMMdd", Locale.CHINA).parse(birthday));
            // The birthday plus 18 years is the date of adulthood. If that date still lies after
            // the current moment, the holder is under 18.
            adult.add(Calendar.YEAR, 18);
            return adult.after(Calendar.getInstance());
        } catch (Exception e) {
            // An unparseable birthday is treated as an adult.
            return false;
        }
    }
}
