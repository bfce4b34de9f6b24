/*
 * Drives one in-app purchase. It reads the serialized OrderBody from its intent, shows name,
 * description and price, and on pay opens a payment-method selector. The chosen pay code is posted
 * with the order params, the account token and the secondary user_play_token to create an order.
 * The order's pay URLs feed ScanQRCodePayDialog, and the WeChat code switches that dialog's mode.
 * Whatever the payment outcome, a completion alert is shown, and confirming it broadcasts the
 * recharge result as 1 or 0 and finishes the activity.
 */
package com.ixtalor.sdk.ui.goods;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.content.LocalBroadcastManager;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.OrderBody;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.OrderPayUrl;
import com.ixtalor.sdk.data.model.PayMethodOptions;
import com.ixtalor.sdk.ui.payment.PayCompletedAlertDialog;
import com.ixtalor.sdk.ui.payment.PayMethodSelectorDialog;
import com.ixtalor.sdk.ui.payment.PayResultDispatcher;
import com.ixtalor.sdk.ui.payment.ScanQRCodePayDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 道具购买: 商品信息 → 选择支付方式 → 下单 → 扫码支付 → 支付结果
 */
public class GamePropsBuyActivity extends Activity {
    /**
     * The same key is used by toBundle to write the order and by onCreate to read it back.
     */
    private static final String EXTRA_ORDER_BODY = "order_body";

    private OrderBody orderBody;

    /**
     * Starters should build the intent extras with this method so the key matches what onCreate
     * reads.
     */
    public static Bundle toBundle(OrderBody body) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_ORDER_BODY, body);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and every view are resolved by name at runtime from the host package's
        // resources.
        setContentView(getIdentifier("xt_activity_game_props_buy", "layout"));
        orderBody = (OrderBody) getIntent().getSerializableExtra(EXTRA_ORDER_BODY);
        ((TextView) findView("props_name")).setText(orderBody.getProductName());
        ((TextView) findView("props_desc")).setText(orderBody.getProductDesc());
        ((TextView) findView("props_price")).setText(String.format("￥%s", orderBody.getProductPrice()));
        findView("props_pay").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayMethodSelectorDialog dialog = new PayMethodSelectorDialog();
                dialog.setOnCallback(new Callback.Callable<PayMethodOptions.PayList>() {
                    @Override
                    public void call(PayMethodOptions.PayList payMethod) {
                        // Only the pay code of the chosen method is used to create the order.
                        createOrder(payMethod.getPayCode());
                    }
                });
                dialog.showDialog(getFragmentManager());
            }
        });
    }

    /**
     * 以所选支付方式在服务端创建订单, 然后扫码支付
     */
    private void createOrder(final String payCode) {
        // The order params are copied so adding the token and pay code leaves the OrderBody's own
        // map unchanged.
        Map<String, String> params = new HashMap<>(orderBody.getParams());
        params.put("token", AccountManager.with().getToken());
        // This is the play token saved by UserApiProvider after a successful login.
        params.put("user_play_token", AccountManager.with().getSecondaryAccount().getUserPlayToken());
        params.put("pay_code", payCode);
        ClientRequest.with().post(HostConstants.createOrder, params, new ClientRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                // A failed order only shows a toast, leaving the activity open so the user can pay
                // again.
                if (result.optInt("code") != 1 || data == null) {
                    ToastHelper.show(result.optString("msg"));
                    return;
                }
                List<OrderPayUrl> payUrls = new ArrayList<>();
                JSONArray array = data.optJSONArray("pay_url");
                // A missing pay_url array yields an empty list. Each entry contributes its
                // "result" string.
                for (int i = 0; array != null && i < array.length(); i++) {
                    payUrls.add(new OrderPayUrl(array.optJSONObject(i).optString("result")));
                }
                ScanQRCodePayDialog dialog = ScanQRCodePayDialog.show(GamePropsBuyActivity.this,
                        PayResultDispatcher.PAYMENT_METHOD_WECHAT.equals(payCode), data.optString("order_number"), payUrls);
                // When no QR dialog is returned, the purchase is reported as not completed.
                if (dialog == null) {
                    showPayCompleted(false);
                    return;
                }
                dialog.setOnPayResultCallback(new Callback.Callable<ScanQRCodePayDialog.Result>() {
                    @Override
                    public void call(ScanQRCodePayDialog.Result payResult) {
                        // Only COMPLETED counts as paid; every other result is reported as a
                        // failure.
                        showPayCompleted(payResult == ScanQRCodePayDialog.Result.COMPLETED);
                    }
                });
            }
        });
    }

    /**
     * 支付结果提示, 确定后发送充值结果并关闭
     */
    private void showPayCompleted(boolean isPayCompleted) {
        PayCompletedAlertDialog.show(getFragmentManager(), isPayCompleted)
                .setOnCompletedCallback(new Callback.Callable<Boolean>() {
                    @Override
                    public void call(Boolean completed) {
                        Intent intent = new Intent(Constant.getAction(GamePropsBuyActivity.this, ".GameRechargeResult"));
                        // The flag passed to this callback, turned into 1 or 0, is what gets
                        // broadcast, and the activity finishes only after it is sent.
                        intent.putExtra("game_recharge_result", completed ? 1 : 0);
                        LocalBroadcastManager.getInstance(GamePropsBuyActivity.this).sendBroadcast(intent);
                        finish();
                    }
                });
    }

    private View findView(String name) {
        return findViewById(getIdentifier(name, "id"));
    }

    private int getIdentifier(String name, String type) {
        // getIdentifier returns 0 for an unknown name, so a missing resource surfaces as a failed
        // layout or a null view.
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
