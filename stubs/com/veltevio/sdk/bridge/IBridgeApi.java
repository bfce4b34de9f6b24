// Stand-in for the host bridge SDK's IBridgeApi, the base class that channel plug-ins extend: only what
// SanLingYiYiApi calls or overrides, plus attachActivity for the host to hand in the game's Activity.
package com.veltevio.sdk.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.IGPExitObsv;
import com.veltevio.sdk.access.IGPOpenCertWindowObsv;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPQueryCertInfoObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPUploadPlayerInfoObsv;
import com.veltevio.sdk.access.IGPUserObsv;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;

public abstract class IBridgeApi {
    private static Activity activity;
    protected int gp_pid;
    // The user observer of the last login, told of a logout.
    private IGPUserObsv loginObsv;

    public static void attachActivity(Activity a) {
        activity = a;
    }

    public static Activity getActivity() {
        return activity;
    }

    public abstract void initSdk(Context context, String appId, String appKey, IGPSDKInitObsv obsv);

    public abstract void login(Activity activity, IGPUserObsv obsv);

    public abstract void reLogin(Context context, IGPUserObsv obsv);

    public abstract void buy(GPSDKGamePayment payment, IGPPayObsv obsv);

    public abstract void exit(IGPExitObsv obsv);

    public abstract void queryCertInfo(IGPQueryCertInfoObsv obsv);

    public abstract void openCertWindow(IGPOpenCertWindowObsv obsv);

    public void logout() {
        // The host keeps no session of its own.
    }

    public void uploadPlayerInfo(GPSDKPlayerInfo playerInfo, IGPUploadPlayerInfoObsv obsv) {
        if (obsv != null) obsv.onUploadFinish(0);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    protected void notifyGuopanInitObsv(IGPSDKInitObsv obsv, int code) {
        if (obsv != null) obsv.onInitFinish(code);
    }

    protected void notifyGuopanUserObsv(IGPUserObsv obsv, int code) {
        if (obsv != null) obsv.onUserObsv(code, null, null);
    }

    protected void notifyGuopanPayObsv(IGPPayObsv obsv, int code) {
        if (obsv != null) obsv.onPayFinish(code);
    }

    protected void notifyGuopanExitObsv(IGPExitObsv obsv, int code) {
        if (obsv != null) obsv.onExitFinish(code);
    }

    protected void notifyQueryCerInfoObsv(IGPQueryCertInfoObsv obsv, int code, boolean certified, int age) {
        if (obsv != null) obsv.onQueryCertInfoFinish(code, certified, age);
    }

    protected void notifyDefaultQueryCerInfoObsv(IGPQueryCertInfoObsv obsv) {
        notifyQueryCerInfoObsv(obsv, 0, false, -1);
    }

    protected void notifyDefaultOpenCertWindowObsv(IGPOpenCertWindowObsv obsv) {
        if (obsv != null) obsv.onOpenCertWindowFinish(0);
    }

    /** Tells the observer that this user logged in. */
    protected void loginSimulation(String uid, String openId, String token, int pid, String extra, IGPUserObsv obsv) {
        loginObsv = obsv;
        if (obsv != null) obsv.onUserObsv(IGPUserObsv.LOGIN_SUCCESS, uid, token);
    }

    protected void notifySDKLogoutSuccess() {
        if (loginObsv != null) loginObsv.onUserObsv(IGPUserObsv.LOGOUT, null, null);
    }

    /** Whole years since a yyyyMMdd birthday; -1 for anything else or a day still to come. */
    public int getAgeByBirthdayyyyyMMdd(String birthday) {
        try {
            LocalDate born = LocalDate.parse(birthday, DateTimeFormatter.BASIC_ISO_DATE);
            return born.isAfter(LocalDate.now()) ? -1 : Period.between(born, LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
