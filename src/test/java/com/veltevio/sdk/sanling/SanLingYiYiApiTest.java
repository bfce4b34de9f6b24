/*
 * Robolectric tests of SanLingYiYiApi, which answers the GPSDK observer interfaces on top of
 * XTApiManager and its dialogs. setUp sets the xt.host property to the test server and gives the
 * app the slyy_game_id meta-data. It then attaches the activity to IBridgeApi and runs initSdk,
 * whose "init:<code>" is always the first event. Tests log in through the LoginDialog with the
 * login helper, and each observer answer is recorded as a string in s.events. cert() reads the
 * real-name state as "code,certified,age".
 */
package com.veltevio.sdk.sanling;

import static com.ixtalor.sdk.TestSupport.await;
import static com.ixtalor.sdk.TestSupport.idle;
import static com.ixtalor.sdk.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixtalor.core.content.LocalBroadcastManager;
import com.ixtalor.sdk.TestSupport;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.data.api.Constant;
import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.bridge.IBridgeApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SanLingYiYiApiTest {
    private static final String ADULT_ID = "110101199001011234";
    private TestSupport s;
    private SanLingYiYiApi api;

    @Before
    public void setUp() {
        s = new TestSupport().privacyGranted();
        // The host property is set before getInstance and initSdk run.
        System.setProperty("xt.host", s.server.address());
        Bundle metaData = new Bundle();
        metaData.putInt("slyy_game_id", 42);
        // Robolectric's mutable package info lets the test give the application the meta-data that
        // the api reads.
        shadowOf(s.activity.getPackageManager()).getInternalMutablePackageInfo(s.activity.getPackageName())
                .applicationInfo.metaData = metaData;
        IBridgeApi.attachActivity(s.activity);
        api = SanLingYiYiApi.getInstance();
        api.initSdk(s.activity, "", "", code -> s.events.add("init:" + code));
    }

    @After
    public void tearDown() {
        s.server.stop();
    }

    @Test
    public void initThenLoginWithAnIdNumberLogsInAtOnceExitConfirmsAndResultsAreForwarded() {
        login("adult", ADULT_ID);
        await(() -> s.events.size() >= 2);
        assertEquals("init:0", s.events.get(0));
        // The uid and the "tk" token prefix are what the server gives the first account created.
        // The expected age is computed from 19900101, which is the birthday in characters 7 to 14
        // of ADULT_ID.
        assertTrue(s.events.get(1).startsWith("user:0:10001:tk"));
        assertEquals("0,true," + api.getAgeByBirthdayyyyyMMdd("19900101"), cert());
        // No log line may contain the ID number.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(ADULT_ID)));
        api.openCertWindow(code -> s.events.add("cert window:" + code));
        api.exit(code -> s.events.add("exit:" + code));
        idle();
        // Exit answers only after the alert is confirmed. It answers 1, after the cert window's 0.
        s.click("MsgAlertDialog", "msg_alert_confirm");
        assertTrue(s.events.toString().endsWith("cert window:0, exit:1]"));
        XTApiManager.with().showPicture(uri -> s.events.add("picked:" + uri));
        // The request code of the picker that showPicture started is handed back to
        // api.onActivityResult, which must forward the Uri to the picker callback.
        int request = shadowOf(s.activity).getNextStartedActivityForResult().requestCode;
        api.onActivityResult(s.activity, request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://p/1")));
        assertEquals("picked:content://p/1", s.events.get(s.events.size() - 1));
    }

    @Test
    public void loginWithoutIdEndsAfterTheRealNameResult() {
        login("visitor", "");
        await(() -> s.isShown("RealNameAuthDialog"));
        assertEquals(1, s.events.size());
        // The 15-digit ID carries the birthday 900101, read as 19900101, so the age matches the
        // adult case.
        s.submit("RealNameAuthDialog", "real_name_name", "李四", "real_name_id_card", "110101900101123", "real_name_confirm");
        await(() -> s.events.size() == 2);
        assertEquals("0,true," + api.getAgeByBirthdayyyyyMMdd("19900101"), cert());
        // Codes longer than two characters go in as an ID number with a name; the others go in as
        // int codes. Each of the three broadcasts must leave the user uncertified, with age -1,
        // and must add a user:0 event.
        for (String code : new String[]{"0", "-1", "12345"}) {
            realNameResult(code.length() > 2 ? AuthResult.buildRealNameAuthResult("李四", code)
                    : AuthResult.buildRealNameAuthResult(Integer.parseInt(code)));
            assertEquals("0,false,-1", cert());
        }
        // Four user:0 events: one from the real-name submit and one from each of the three
        // broadcasts.
        assertEquals(4, s.events.stream().filter(e -> e.startsWith("user:0:10001")).count());
        // Result 2 must end the session, which shows as user:2 with null uid and token.
        realNameResult(AuthResult.buildRealNameAuthResult(2));
        assertEquals("user:2:null:null", s.events.get(s.events.size() - 1));
    }

    @Test
    public void timeOverAndLogoutEndTheSessionAndReLoginOpensTheLogin() {
        login("adult", ADULT_ID);
        await(() -> s.events.size() >= 2);
        ((XTApiManager) XTApiManager.with()).onlineTimeState(2);
        assertEquals("user:2:null:null", s.events.get(s.events.size() - 1));
        assertEquals("0,false,-1", cert());
        api.logout();
        // The logout adds a second user:2 event.
        await(() -> s.events.stream().filter(e -> e.startsWith("user:2")).count() == 2);
        api.reLogin(s.activity, (code, uid, token) -> s.events.add("relogin"));
        idle();
        assertTrue(s.isShown("LoginDialog"));
    }

    @Test
    public void buyHandsThePaymentToTheRechargeAndAnswersPaidOrNot() {
        login("adult", ADULT_ID);
        await(() -> s.events.size() >= 2);
        GPSDKGamePayment payment = new GPSDKGamePayment();
        payment.mItemPrice = 0.1f;
        api.buy(payment, code -> s.events.add("pay:" + code));
        s.payOnBuyScreen(true);
        assertEquals(0.1, s.server.orderPrice(s.server.lastOrderNumber()), 0);
        api.buy(payment, code -> s.events.add("pay:" + code));
        s.payOnBuyScreen(false);
        // A paid order answers 0 and an unpaid one answers 1000.
        assertTrue(s.events.toString().endsWith("pay:0, pay:1000]"));
    }

    @Test
    public void onlyReportType100UploadsTheRoleUnderThePlayersNickname() {
        login("adult", ADULT_ID);
        await(() -> s.events.size() >= 2);
        GPSDKPlayerInfo player = new GPSDKPlayerInfo();
        player.mServerName = "一区";
        player.mPlayerNickName = "剑客";
        // Only type 100 may upload. The settle after the first role appears gives types 101 and
        // 102 time to arrive before the count is checked.
        for (int type : new int[]{101, 100, 102}) {
            player.mType = type;
            // A null observer is accepted.
            api.uploadPlayerInfo(player, null);
        }
        await(() -> !s.server.roles("adult").isEmpty());
        settle();
        assertEquals(1, s.server.roles("adult").size());
        assertEquals("剑客", s.server.roles("adult").get(0).get("role_name"));
    }

    private void login(String account, String idCard) {
        s.server.createAccount(account, "pw", idCard, "张三");
        // Login results are recorded as "user:<code>:<uid>:<token>".
        api.login(s.activity, (code, uid, token) -> s.events.add("user:" + code + ":" + uid + ":" + token));
        idle();
        s.submit("LoginDialog", "login_account", account, "login_password", "pw", "login_confirm");
    }

    private String cert() {
        // The one-element array lets the lambda store the answer. The method gives null if
        // queryCertInfo has not called back by the time it returns.
        String[] answer = new String[1];
        api.queryCertInfo((code, certified, age) -> answer[0] = code + "," + certified + "," + age);
        return answer[0];
    }

    private void realNameResult(AuthResult result) {
        // The broadcast goes out on the package-specific action built by Constant.getAction, and
        // idle delivers it before the caller checks anything.
        LocalBroadcastManager.getInstance(s.activity).sendBroadcast(new Intent(Constant.getAction(s.activity,
                ".RealNameAuthentication")).putExtra("real_name_authentication_result", result));
        idle();
    }
}
