/*
 * Robolectric tests for the payment dialogs: the pay-method selector, the QR-code pay dialog and
 * the pay-completed alert. setUp points HostConstants at the test server and saves a server-issued
 * token through AccountManager, so the dialogs' requests carry a token the server knows. Each
 * dialog's callback adds to the shared results list, and the tests read outcomes from there.
 * openSelector and showQrCode open dialogs on the test activity's fragment manager and idle the
 * looper. createOrder posts to the createOrder endpoint and returns the new order number once the
 * server shows one.
 */
package com.ixtalor.sdk.ui.payment;

import static com.ixtalor.sdk.TestSupport.await;
import static com.ixtalor.sdk.TestSupport.idle;
import static com.ixtalor.sdk.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixtalor.sdk.TestSupport;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.OrderPayUrl;
import com.ixtalor.sdk.data.model.PayMethod;
import com.ixtalor.sdk.data.model.PayMethodOptions;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentDialogsTest {
    private static final String SELECTOR = "PayMethodSelectorDialog";
    private TestSupport s;
    private String token;
    /**
     * This list holds mixed types: PayList entries from the selector, Result values from the QR
     * dialog and Boolean flags from the completed alert.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        s = new TestSupport();
        // This must run before any request, so that every endpoint in HostConstants resolves to
        // the test server.
        HostConstants.initUrl(s.server.address());
        token = s.server.createAccount("pay", "pw", "", "");
        AccountManager.with().saveAccount("1", "pay", token, "", "");
    }

    @After
    public void tearDown() {
        s.server.stop();
    }

    @Test
    public void selectorListsWechatAboveAlipayAndHandsOnTheChosenEntry() {
        // Row 0 starts checked. Clicking row 1 must uncheck it, so the selection is single.
        // Confirming then hands over the alipay entry and closes the dialog.
        ListView list = openSelector(null);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("微信支付", ((PayMethod) list.getAdapter().getItem(0)).getTitle());
        assertTrue(((PayMethod) list.getAdapter().getItem(0)).isChecked());
        assertEquals("支付宝支付", ((PayMethod) list.getAdapter().getItem(1)).getTitle());
        list.performItemClick(null, 1, 1);
        assertFalse(((PayMethod) list.getAdapter().getItem(0)).isChecked());
        s.click(SELECTOR, "pay_method_confirm");
        assertEquals("alipay", ((PayMethodOptions.PayList) results.get(0)).getPayCode());
        assertFalse(s.isShown(SELECTOR));
    }

    @Test
    public void disabledAndUnknownCodesGiveNoRow() {
        // Alipay is disabled and unionpay has no known row, so wxpay gives the only row.
        s.server.setPayList("alipay:false", "unionpay:true", "wxpay:true");
        ListView list = openSelector(null);
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("微信支付", ((PayMethod) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void withoutTokenNothingIsRequestedAndConfirmAsksForAMethod() {
        // With no saved account there is no token. No answer comes back and no toast is shown, and
        // confirming with no rows keeps the dialog open behind a toast.
        AccountManager.with().clearAccount();
        ListView list = openSelector(null);
        settle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(0, list.getAdapter().getCount());
        s.click(SELECTOR, "pay_method_confirm");
        assertEquals("请选择一种支付方式!", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isShown(SELECTOR));

        s.shown(SELECTOR).dismiss();
        AccountManager.with().saveAccount("1", "pay", token, "", "");
        // This selector is dismissed right after it is shown. Any answer to a request it sent
        // arrives after it has closed, and settle lets that play out before the next selector
        // opens.
        PayMethodSelectorDialog closed = new PayMethodSelectorDialog();
        closed.showDialog(s.activity.getFragmentManager(), SELECTOR);
        s.activity.getFragmentManager().executePendingTransactions();
        closed.dismiss();
        s.activity.getFragmentManager().executePendingTransactions();
        settle();
        // The options come through the bundle, and the count is checked with no await. The given
        // list is therefore shown as soon as the looper idles.
        ListView given = openSelector(new PayMethodOptions(Collections.singletonList(new PayMethodOptions.PayList("wxpay", true))));
        assertEquals(1, given.getAdapter().getCount());
    }

    @Test
    public void qrCodePayReportsCompletedOnceTheOrderIsPaid() {
        String orderNo = createOrder();
        ScanQRCodePayDialog dialog = showQrCode(orderNo, "https://pay.example/qr");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        dialog.dismissAllowingStateLoss();
        s.activity.getFragmentManager().executePendingTransactions();
        settle();
        // An empty first URL does not stop the dialog: it still shows the WeChat title and draws a
        // QR image.
        dialog = showQrCode(orderNo, "", "https://pay.example/qr");
        assertEquals("微信支付", s.text("ScanQRCodePayDialog", "scan_qr_code_pay_method_title"));
        assertNotNull(((ImageView) s.find(dialog.getView(), "scan_qr_code")).getDrawable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
        assertTrue(results.isEmpty());

        s.server.markPaid(orderNo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> results.contains(ScanQRCodePayDialog.Result.COMPLETED));
        settle();
        // Exactly one result proves that polling stops once the dialog closes on COMPLETED.
        assertEquals("no poll after closing", 1, results.size());
        assertFalse(s.isShown("ScanQRCodePayDialog"));
    }

    @Test
    public void qrCodePayFailsWhenClosedUnpaidOrWithoutUrlAndExceedsAtTimeout() {
        HostConstants.queryOrderPayResult = HostConstants.uploadRole; // answers code 1 without data
        showQrCode(createOrder(), "https://pay.example/qr");
        // Closing by hand while the query answers without a status gives FAILURE.
        s.click("ScanQRCodePayDialog", "scan_qr_code_close");
        await(() -> results.contains(ScanQRCodePayDialog.Result.FAILURE));

        results.clear();
        showQrCode(createOrder(), "https://pay.example/qr");
        // Three minutes of looper time with the order still unpaid must end in EXCEED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        await(() -> results.contains(ScanQRCodePayDialog.Result.EXCEED));

        results.clear();
        // With only an empty URL, FAILURE is reported while the dialog is being shown, exactly
        // once and with no idling.
        showQrCode("none", "");
        assertEquals(Collections.singletonList(ScanQRCodePayDialog.Result.FAILURE), results);
    }

    @Test
    public void orderAnswerGivesStatusOnlyWhenPresent() throws Exception {
        // The private parser is reached through reflection. An answer without data gives null
        // data, data with no status (an empty object or array) gives 0, and a status gives its
        // value.
        Method format = ScanQRCodePayDialog.class.getDeclaredMethod("formatResult", String.class);
        format.setAccessible(true);
        ScanQRCodePayDialog dialog = new ScanQRCodePayDialog();
        assertNull(((ResultBody<?>) format.invoke(dialog, "{\"code\":0,\"msg\":\"订单不存在\"}")).getData());
        assertEquals(0, ((ResultBody<?>) format.invoke(dialog, "{\"code\":1,\"data\":{}}")).getData());
        assertEquals(0, ((ResultBody<?>) format.invoke(dialog, "{\"code\":1,\"data\":[]}")).getData());
        assertEquals(1, ((ResultBody<?>) format.invoke(dialog, "{\"code\":1,\"data\":{\"status\":1}}")).getData());
    }

    @Test
    public void completedAlertHandsItsFlagOnAndBackDoesNotCloseIt() {
        // The alert must not be cancelable, so back cannot close it. Only its button closes it,
        // and the button hands the true flag to the callback.
        PayCompletedAlertDialog dialog = PayCompletedAlertDialog.show(s.activity.getFragmentManager(), true);
        dialog.setOnCompletedCallback(results::add);
        idle();
        assertEquals("支付成功", s.text("PayCompletedAlertDialog", "pay_completed_title"));
        assertFalse(dialog.isCancelable());
        s.click("PayCompletedAlertDialog", "pay_completed_button");
        assertEquals(Collections.singletonList(true), results);
        assertFalse(s.isShown("PayCompletedAlertDialog"));
    }

    private ListView openSelector(PayMethodOptions options) {
        PayMethodSelectorDialog dialog = new PayMethodSelectorDialog();
        dialog.setOnCallback(results::add);
        // Null options pass no bundle, so the list comes only from the dialog's own loading.
        dialog.showDialog(s.activity.getFragmentManager(), SELECTOR, options == null ? null : PayMethodSelectorDialog.toBundle(options));
        idle();
        return (ListView) s.find(dialog.getView(), "pay_method_list");
    }

    private ScanQRCodePayDialog showQrCode(String orderNo, String... urls) {
        List<OrderPayUrl> payUrls = new ArrayList<>();
        for (String url : urls) {
            payUrls.add(new OrderPayUrl(url));
        }
        ScanQRCodePayDialog dialog = ScanQRCodePayDialog.show(s.activity, true, orderNo, payUrls);
        dialog.setOnPayResultCallback(results::add);
        idle();
        return dialog;
    }

    private String createOrder() {
        // The previous number is taken before posting, so the wait ends only on an order made by
        // this call. This also holds when a test creates several orders.
        final String previous = s.server.lastOrderNumber();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("user_play_token", s.server.playToken("pay"));
        params.put("pay_code", "wxpay");
        params.put("product_price", "6");
        // The callback is empty because the order number is read from the server instead.
        ClientRequest.with().post(HostConstants.createOrder, params, new ClientRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
            }
        });
        await(() -> s.server.lastOrderNumber() != null && !s.server.lastOrderNumber().equals(previous));
        return s.server.lastOrderNumber();
    }
}
