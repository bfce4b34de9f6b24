/*
 * Tests the real-name and anti-addiction flows. After a login without an id card the form opens
 * and checks input. What cancelling it does depends on whether the player is a visitor and whether
 * time is up. Online-time states reach the anti-addiction callback, and the rules alert is worded
 * according to the stored id. setUp registers the SDK with privacy granted and routes both
 * callbacks into events as realName:code:idCard and state:value entries.
 */
package com.ixtalor.sdk.realname;

import static com.ixtalor.sdk.TestSupport.await;
import static com.ixtalor.sdk.TestSupport.idle;
import static com.ixtalor.sdk.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixtalor.sdk.TestSupport;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.db.AccountManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RealNameTest {
    /**
     * The id card these tests store or create on the server for a player who is held to the minor
     * rules.
     */
    private static final String MINOR_ID = "110101201601011234";
    private TestSupport s;

    @Before
    public void setUp() {
        s = new TestSupport().register().privacyGranted();
        XTApiManager.with().setOnRealNameAuthCallbacks(auth -> s.events.add("realName:" + auth.getCode() + ":" + auth.getIdCard()));
        XTApiManager.with().setOnAntiAddictionCallbacks(state -> s.events.add("state:" + state));
    }

    @After
    public void tearDown() {
        s.server.stop();
    }

    @Test
    public void loginWithoutIdOpensTheFormWhoseAcceptedIdCompletesTheGameFlow() {
        // An account without an id card is sent to the form after login.
        s.login("visitor", "pw");
        await(() -> s.isShown("RealNameAuthDialog"));
        // A ten-digit id is refused with a toast, and the form stays open.
        s.submit("RealNameAuthDialog", "real_name_name", "李四", "real_name_id_card", "1101011990", "real_name_confirm");
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("身份证号码有误", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isShown("RealNameAuthDialog"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An 18-digit id completes the flow: realName code 1 with the id, state 0, the id stored
        // in AccountManager, the float window shown and a login report of 1 at the server.
        s.submit("RealNameAuthDialog", "real_name_name", "李四", "real_name_id_card", "110101199001011234", "real_name_confirm");
        await(() -> s.events.contains("state:0"));
        assertTrue(s.events.contains("realName:1:110101199001011234"));
        assertEquals("110101199001011234", AccountManager.with().getIdCard());
        assertTrue(XTApiManager.with().isShowingFloatWindow());
        await(() -> s.server.reports("visitor").contains("1"));
    }

    @Test
    public void cancellingTheFormFollowsWhoThePlayerIs() {
        // A visitor who cancels with time left gets code 0 and the float window.
        cancelForm(true, false);
        assertEquals("realName:0:null", s.events.get(0));
        assertTrue(XTApiManager.with().isShowingFloatWindow());

        // A player who is not a visitor and has an id stored gets code -1.
        AccountManager.with().saveRealName("", MINOR_ID);
        cancelForm(false, false);
        assertEquals("realName:-1:null", s.events.get(1));

        // A visitor whose time is out gets an alert instead of a callback.
        cancelForm(true, true);
        assertTrue(s.text("MsgAlertDialog", "msg_alert_message").contains("游客体验时长已用完"));
        s.shown("MsgAlertDialog").dismiss();

        // A player who is not a visitor and has no id gets a cannot-enter alert. Neither alert
        // case adds a realName event, so the count stays at 2.
        AccountManager.with().saveRealName("", "");
        cancelForm(false, false);
        assertTrue(s.text("MsgAlertDialog", "msg_alert_message").contains("无法进入游戏"));
        assertEquals(2, s.events.stream().filter(e -> e.startsWith("realName")).count());
    }

    @Test
    public void onlineTimeStatesReachTheCallbacksAndTimeOverEndsTheTask() {
        s.server.createAccount("minor", "pw", MINOR_ID, "小明");
        s.login("minor", "pw");
        // A minor logging in reports state 1 and sees no alert.
        await(() -> s.events.contains("state:1"));
        assertFalse(s.isShown("MsgAlertDialog"));

        // Moving the server clock forward by the minor limit, plus a minute of looper time, leads
        // to state 3 and the time-over alert.
        s.server.advanceClock(s.server.minorLimitMinutes);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await(() -> s.events.contains("state:3"));
        assertTrue(s.text("MsgAlertDialog", "msg_alert_message").contains("游戏时长已用完"));
        s.click("MsgAlertDialog", "msg_alert_confirm");
        // After confirm, two more minutes of looper time add no events, so the task that reports
        // states has ended.
        int reported = s.events.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        settle();
        assertEquals(reported, s.events.size());

        // When the same player logs in again, the time-over alert returns.
        XTApiManager.with().logout();
        s.login("minor", "pw");
        await(() -> s.isShown("MsgAlertDialog"));
        assertTrue(s.text("MsgAlertDialog", "msg_alert_message").contains("游戏时长已用完"));
    }

    @Test
    public void antiAddictionRulesAreWordedForThePlayer() {
        // With no id stored, the alert says real-name authentication is still missing; with
        // MINOR_ID stored, it speaks of minors.
        XTApiManager.with().showAntiAddictionAlertDialog();
        idle();
        assertTrue(s.text("MsgAlertDialog", "msg_alert_message").contains("尚未完成实名认证"));
        s.shown("MsgAlertDialog").dismiss();
        AccountManager.with().saveRealName("小明", MINOR_ID);
        XTApiManager.with().showAntiAddictionAlertDialog();
        idle();
        assertTrue(s.text("MsgAlertDialog", "msg_alert_message").contains("未成年人"));
    }

    private void cancelForm(boolean visitors, boolean timeOut) {
        // The arguments are visitors, timeOut and a flag that is left true here; the form must
        // show, since click fails the test otherwise.
        XTApiManager.with().showRealNameAlertDialog(s.activity, visitors, timeOut, true);
        idle();
        s.click("RealNameAuthDialog", "real_name_cancel");
    }
}
