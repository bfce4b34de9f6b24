/*
 * Runs the anti-addiction online-time report loop on the main looper. Each report posts the
 * current token to onlineTime and passes any non-negative data.state to the callback. States 2 and
 * 3 show a time-out dialog and end the loop, and any other result, or an error, schedules the next
 * report a minute later. Confirming a time-out dialog sends a local broadcast for the
 * AntiAddictionTask action. finishTask and onDestroy only remove a pending report.
 */
package com.ixtalor.sdk.addiction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ixtalor.core.content.LocalBroadcastManager;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 防沉迷: 定时上报在线时长, 按服务端返回的状态回调
 */
public class AntiAddictionProvider implements IAntiAddictionProvider {
    /**
     * 60 × 1000 = 60000 ms between reports.
     */
    private static final long REPORT_INTERVAL_MILLIS = 60 * 1000;

    private final Activity activity;
    /**
     * Posting through the main looper runs reportTask on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnAntiAddictionResultCallback callback;
    /**
     * Default identity: a visitor whose time has not run out.
     * showNonRealNamePlayerTimeOutOnlineDialog reads both flags, and they are reset after each
     * time-out dialog.
     */
    private boolean isVisitors = true;
    private boolean isTimeOut;
    /**
     * Saved by startTask and read only when a report returns state 2 or 3.
     */
    private boolean hasIdCard;

    private final Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            reportOnlineTime();
        }
    };

    public AntiAddictionProvider(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setOnAntiAddictionCallback(OnAntiAddictionResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public IAntiAddictionProvider setVisitors(boolean isVisitors) {
        this.isVisitors = isVisitors;
        return this;
    }

    @Override
    public IAntiAddictionProvider setOnlineTimeOut(boolean isTimeOut) {
        this.isTimeOut = isTimeOut;
        return this;
    }

    /**
     * 立即上报一次, 之后每分钟上报
     */
    @Override
    public void startTask(boolean hasIdCard) {
        this.hasIdCard = hasIdCard;
        // Removing any pending report before posting keeps a single loop. Without this, a second
        // startTask would report twice a minute.
        handler.removeCallbacks(reportTask);
        handler.post(reportTask);
    }

    private void reportOnlineTime() {
        Map<String, String> params = new HashMap<>();
        // The token is read on every report, so a later login's token is used from the next report
        // on.
        params.put("token", AccountManager.with().getToken());
        ClientRequest.with().post(HostConstants.onlineTime, params, new ClientRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                // A missing data object gives -1, which skips the callback and reschedules. A data
                // object without state reads as 0. For example, {"data":{"state":2}} calls
                // onlineTimeState(2), shows a dialog and stops the loop.
                int state = data != null ? data.optInt("state") : -1;
                if (state >= 0 && callback != null)
                    callback.onlineTimeState(state);
                // 超过限定时间或疲劳时间时提示, 由提示框结束任务
                if (state == 2 || state == 3) {
                    // Choosing the dialog by the saved hasIdCard separates real-name players from
                    // non-real-name ones.
                    if (hasIdCard) {
                        showRealNamePlayerOnlineTimeOutDialog(activity);
                    } else {
                        // Marks the player as timed out first, so a player still flagged as a
                        // visitor sees the visitor-time-used-up text.
                        setOnlineTimeOut(true).showNonRealNamePlayerTimeOutOnlineDialog(activity);
                    }
                } else {
                    handler.postDelayed(reportTask, REPORT_INTERVAL_MILLIS);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed request retries after a minute, so network errors never end the loop.
                handler.postDelayed(reportTask, REPORT_INTERVAL_MILLIS);
            }
        });
    }

    @Override
    public void finishTask(Context context) {
        // Only a report not yet run is cancelled. A request already sent still schedules the next
        // report from its callback.
        handler.removeCallbacks(reportTask);
    }

    @Override
    public void onDestroy() {
        finishTask(activity);
    }

    @Override
    public void showAntiAddictionAlertDialog(Activity activity, boolean hasIdCard, boolean cancelable) {
        // The text follows the hasIdCard argument here, not the saved field, and cancelable
        // decides whether a cancel button is shown.
        new MsgAlertDialog.Builder()
                .setTitle("防沉迷提示")
                .setMessage(hasIdCard
                        ? "根据国家防沉迷规定，未成年人仅可在规定时段进行游戏，且每日游戏时长受到限制。"
                        : "您尚未完成实名认证，游客体验时长有限，请尽快完成实名认证。")
                .setShowCancel(cancelable)
                .show(activity.getFragmentManager());
    }

    /**
     * 文字按setVisitors/setOnlineTimeOut设置的身份决定, 显示后恢复为默认(游客、未超时)
     */
    @Override
    public void showNonRealNamePlayerTimeOutOnlineDialog(Activity activity) {
        // The visitor text needs both flags: after setVisitors(false), even a timed-out player
        // gets the text saying unverified users cannot enter.
        showTimeOutDialog(activity, isVisitors && isTimeOut
                ? "您的游客体验时长已用完，请完成实名认证后继续游戏。"
                : "根据国家规定，未完成实名认证的用户无法进入游戏。");
        // Resetting to the defaults means the next call uses visitor and not-timed-out unless the
        // setters are called again.
        isVisitors = true;
        isTimeOut = false;
    }

    @Override
    public void showRealNamePlayerOnlineTimeOutDialog(Activity activity) {
        showTimeOutDialog(activity, "您今日的游戏时长已用完，请注意休息，合理安排游戏时间。");
    }

    /**
     * 时间已到的提示, 确定后结束防沉迷任务
     */
    private void showTimeOutDialog(final Activity activity, String message) {
        // No cancel button is shown, so confirm is the only choice the dialog offers.
        new MsgAlertDialog.Builder()
                .setTitle("防沉迷提示")
                .setMessage(message)
                .setShowCancel(false)
                .setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The broadcast reaches receivers registered with LocalBroadcastManager
                        // for this action on a later main-loop turn. The report loop has already
                        // stopped, since states 2 and 3 do not reschedule.
                        LocalBroadcastManager.getInstance(activity)
                                .sendBroadcast(new Intent(Constant.getAction(activity, ".AntiAddictionTask")));
                    }
                })
                .show(activity.getFragmentManager());
    }
}
