/*
 * Robolectric tests that drive XTApiManager.recharge and check the state its callback reports,
 * which is recorded as "recharge:<state>" in s.events. Each test starts from a registered,
 * privacy-granted TestSupport and the order that setUp fills in. Paying tests log in first, and
 * login() clears the events so that the whole-list comparisons see only recharge entries. tearDown
 * stops the server.
 */
package com.ixtalor.sdk.ui.goods;

import static com.ixtalor.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.ixtalor.sdk.TestSupport;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.OrderBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    private TestSupport s;
    /**
     * JUnit 4 makes a new test-class instance for each test method, so each test gets a fresh
     * order.
     */
    private final OrderBody order = new OrderBody();

    @Before
    public void setUp() {
        s = new TestSupport().register().privacyGranted();
        order.setProductName("月卡");
        order.setProductDesc("30天");
        order.setProductPrice(6);
    }

    @After
    public void tearDown() {
        s.server.stop();
    }

    @Test
    public void paidOrderEndsWithResultOne() {
        login();
        XTApiManager.with().recharge(order, state -> s.events.add("recharge:" + state));
        Activity buyScreen = s.payOnBuyScreen(true);
        assertEquals("月卡", ((TextView) s.find(buyScreen.getWindow().getDecorView(), "props_name")).getText().toString());
        assertEquals("[recharge:1]", s.events.toString());
        assertTrue(buyScreen.isFinishing());
        // A delta of 0 demands exact equality with the price set in setUp.
        assertEquals(6.0, s.server.orderPrice(s.server.lastOrderNumber()), 0);
    }

    @Test
    public void orderClosedUnpaidEndsWithResultZero() {
        login();
        XTApiManager.with().recharge(order, state -> s.events.add("recharge:" + state));
        s.payOnBuyScreen(false);
        assertEquals("[recharge:0]", s.events.toString());
    }

    @Test
    public void rechargeWithoutLoginOpensNothing() {
        XTApiManager.with().recharge(order, state -> s.events.add("recharge:" + state));
        // Without a login the recharge ends at the toast: Robolectric's getNextStartedActivity
        // gives null because no activity was started.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s.activity).getNextStartedActivity());
    }

    private void login() {
        s.server.createAccount("adult", "pw", "110101199001011234", "张三");
        s.login("adult", "pw");
        // Login is treated as finished once the float window shows; only then are events cleared.
        await(() -> XTApiManager.with().isShowingFloatWindow());
        s.events.clear();
    }
}
