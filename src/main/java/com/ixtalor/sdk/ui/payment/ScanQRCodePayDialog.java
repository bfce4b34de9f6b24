/*
 * Shows a QR code for paying an order when the matching payment app is not detected, then works
 * out whether the order was paid. initData encodes the first non-empty pay URL from the arguments
 * and schedules two messages on the handler. The first is a status poll after 3 seconds, which
 * re-arms itself while the order is unpaid; the second is a final timeout query after 3 minutes.
 * Polls, the timeout query and the close button all post the same order-status request with the
 * account token and order number. The outcome reaches the caller as a Result through
 * onPayResultCallback, followed by dismissal.
 */
package com.ixtalor.sdk.ui.payment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.thread.DefaultPoolExecutor;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.zxing.QRCodeHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.OrderPayUrl;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码支付弹窗
 */
public class ScanQRCodePayDialog extends BaseDialogFragment{

    public final static int ACTION_TASK_WHAT = 1000;
    /**
     * Each unpaid or failed poll schedules the next one after this delay, so polls run roughly
     * every 3 seconds until the order is paid or polling is stopped.
     */
    public final static int ACTION_TASK_DELAY_MILLIS = 3 * 1000;

    public final static int ACTION_TIMEOUT_WHAT = 1001;
    /**
     * 3 × 60 × 1000 = 180000 ms after the QR code is shown, the timeout query runs regardless of
     * how polling went.
     */
    public final static int ACTION_TIMEOUT_DELAY_MILLIS = 3 * 60 * 1000;

    private final static String EXTRA_PAY_TYPE = "pay_type";
    private final static String EXTRA_ORDER_NO = "order_no";
    private final static String EXTRA_PAY_URL = "pay_url";

    /**
     * Outcome passed to onPayResultCallback: COMPLETED when the server reports the order paid,
     * FAILURE for setup errors or an unpaid close, and EXCEED when the timeout query finds the
     * order unpaid or fails.
     */
    public enum Result {
        /* 成功 */
        COMPLETED,
        /* 失败 */
        FAILURE,
        /* 超过预计支付时间 */
        EXCEED,
    }

    /**
     * Shown only while a close-triggered query runs; polls run without it.
     */
    private LoadingDialogWrapper loadingDialog;
    /**
     * One handler carries both kinds of message, so removing by what value affects only polling or
     * only the timeout.
     */
    private final ScanQRCodePayHandler orderPayResultHandler = new ScanQRCodePayHandler();

    private ImageView payMethodLogoView;
    private TextView payMethodTitleView;
    private ImageView qrCodeView;
    private TextView payMethodTipView;

    /**
     * Sent as the order number in every status query; empty when the argument is missing or null.
     */
    private String orderNo;
    private Callback.Callable<Result> onPayResultCallback;

    public static ScanQRCodePayDialog show(final Activity activity,
                                           final boolean isWechat,
                                           final String orderNo,
                                           final List<OrderPayUrl> payUrl) {
        // Returns null without showing anything when there is no activity or no pay URL.
        if (null == activity
                || null == payUrl
                || payUrl.isEmpty()) {
            return null;
        }
        final Bundle args = new Bundle();
        args.putBoolean(EXTRA_PAY_TYPE, isWechat);
        args.putString(EXTRA_ORDER_NO, orderNo);
        // Copied into an ArrayList because the Bundle method takes that type.
        args.putParcelableArrayList(EXTRA_PAY_URL, new ArrayList<>(payUrl));
        final String tag  = ScanQRCodePayDialog.class.getSimpleName();
        return (ScanQRCodePayDialog) new ScanQRCodePayDialog()
                .showDialog(activity.getFragmentManager(), tag, args);
    }

    public void setOnPayResultCallback(final Callback.Callable<Result> callback) {
        this.onPayResultCallback = callback;
    }

    @Override
    protected void initView(View parent) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        payMethodLogoView = (ImageView) findViewById(parent, "scan_qr_code_pay_method_logo");
        payMethodTitleView = (TextView) findViewById(parent, "scan_qr_code_pay_method_title");
        qrCodeView = (ImageView) findViewById(parent, "scan_qr_code");
        payMethodTipView = (TextView) findViewById(parent, "scan_qr_code_tips");
        findViewById(parent, "scan_qr_code_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing first asks the server once, so the dialog reports COMPLETED or FAILURE
                // instead of just disappearing.
                getOrderPayResult(false);
            }
        });
    }

    @Override
    protected void initData() {
        // Not cancelable, so back press cannot skip the closing status query.
        setCancelable(false);
        final Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;
        this.orderNo = args.getString(EXTRA_ORDER_NO, "");
        boolean isWechat = args.getBoolean(EXTRA_PAY_TYPE);
        OrderPayUrl orderPayUrl = getOrderPayUrl(args.<OrderPayUrl>getParcelableArrayList(EXTRA_PAY_URL));
        // Reports FAILURE and returns before any QR code is drawn or polling is scheduled.
        if (null == orderPayUrl) {
            LogHelper.e("二维码支付时获取到的对应支付地址为空!");
            if (null != onPayResultCallback) {
                onPayResultCallback.call(Result.FAILURE);
            }
            return ;
        }
        payMethodTitleView.setText(isWechat ? "微信支付" : "支付宝支付");
        payMethodLogoView.setImageDrawable(getDrawable(isWechat ? "xt_icon_wechat" : "xt_icon_alipay"));
        payMethodTipView.setText(String.format("未检测到%s，请扫码完成支付",
                isWechat ? "微信客户端" : "支付宝客户端"));
        final String payUrl = orderPayUrl.getResult();

        // Encodes the pay URL into a 200 by 200 bitmap through the pool executor and uses the
        // returned value directly.
        Bitmap bitmap = DefaultPoolExecutor.getDefault().execute(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                return QRCodeHelper.createQRCodeBitmap(payUrl, 200, 200, "1");
            }
        });
        // Encoding failure is reported like a missing URL, before any message is scheduled.
        if (null == bitmap) {
            LogHelper.e("扫码支付二维码生成失败!");
            if (null != onPayResultCallback) {
                onPayResultCallback.call(Result.FAILURE);
            }
            return ;
        }
        qrCodeView.setImageBitmap(bitmap);
        // The first poll fires after 3 seconds; its callback is registered right after this line,
        // well within that delay.
        orderPayResultHandler.sendEmptyMessageDelayed(ACTION_TASK_WHAT, ACTION_TASK_DELAY_MILLIS);
        orderPayResultHandler.setOnTaskCallback(new Runnable() {
            @Override
            public void run() {
                getOrderPayResult(true);
            }
        });
        // The timeout is armed independently of polling, and polls never reset it.
        orderPayResultHandler.sendEmptyMessageDelayed(ACTION_TIMEOUT_WHAT, ACTION_TIMEOUT_DELAY_MILLIS);
        orderPayResultHandler.setTimeoutCallback(new Runnable() {
            @Override
            public void run() {
                getOrderPayTimeout();
            }
        });
    }

    /**
     * Picks the first entry with a non-empty result; for example, results [empty, "u1", "u2"]
     * yield the "u1" entry. Returns null for a null or empty list, or when every result is empty.
     */
    private OrderPayUrl getOrderPayUrl(List<OrderPayUrl> orderPayUrlList) {
        if (null == orderPayUrlList || orderPayUrlList.isEmpty()) {
            return null;
        }
        for (OrderPayUrl orderPayUrl : orderPayUrlList) {
            if (TextHelper.isNotEmpty(orderPayUrl.getResult())) {
                return orderPayUrl;
            }
        }
        return null;
    }

    /**
     * 获取订单支付结果
     * @param isExecuteTask true:task触发 false:关闭触发
     */
    private void getOrderPayResult(final boolean isExecuteTask) {
        // Posts one status query. A poll re-arms the next poll unless the order is paid, while a
        // close always ends the dialog with COMPLETED or FAILURE.
        if (!isExecuteTask) {
            loadingDialog.show();
        }
        // Drops any pending poll so none is waiting while this query runs; polls are re-armed only
        // from this query's callbacks.
        this.orderPayResultHandler.removeMessages(ACTION_TASK_WHAT);
        Map<String, String> queryParamsMap = new HashMap<>();
        queryParamsMap.put("token", AccountManager.with().getToken());
        queryParamsMap.put("ordernumber", orderNo);
        ClientRequest.with().post(HostConstants.queryOrderPayResult, queryParamsMap,
                new Callback.PrepareCallback<String, ResultBody<Integer>>() {

                    @Override
                    public ResultBody<Integer> prepare(String rawResult) throws Throwable {
                        LogHelper.d("查询订单支付结果：" + rawResult);
                        return formatResult(rawResult);
                    }

                    @Override
                    public void onSuccess(ResultBody<Integer> result) {
                        // The loading dialog is shown only for close-triggered queries, so only
                        // those dismiss it.
                        if (!isExecuteTask) {
                            loadingDialog.dismiss();
                        }
                        // 订单支付成功.
                        if (result.getCode() == 1
                                && Integer.valueOf(1).equals(result.getData())) {
                            // Paid means code 1 and data 1 together; for example, code 1 with data
                            // 0 falls to the unpaid branch.
                            if (null != onPayResultCallback) {
                                onPayResultCallback.call(Result.COMPLETED);
                            }
                            dismissAllowingStateLoss();
                        } else {
                            if (isExecuteTask) {
                                // 任务触发时,订单未支付则开启下一个任务
                                orderPayResultHandler.sendEmptyMessageDelayed(ACTION_TASK_WHAT, ACTION_TASK_DELAY_MILLIS);
                            } else {
                                // A close-triggered query that finds the order unpaid reports
                                // FAILURE.
                                if (null != onPayResultCallback) {
                                    onPayResultCallback.call(Result.FAILURE);
                                }
                                dismissAllowingStateLoss();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        LogHelper.e(ex.getMessage());
                        if (!isExecuteTask) {
                            loadingDialog.dismiss();
                        }
                        // Errors are handled like an unpaid answer: a poll tries again in 3
                        // seconds, and a close reports FAILURE.
                        if (isExecuteTask) {
                            orderPayResultHandler.sendEmptyMessageDelayed(ACTION_TASK_WHAT, ACTION_TASK_DELAY_MILLIS);
                        } else {
                            if (null != onPayResultCallback) {
                                onPayResultCallback.call(Result.FAILURE);
                            }
                            dismissAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        LogHelper.e(cex.getMessage());
                        if (!isExecuteTask) {
                            loadingDialog.dismiss();
                        }
                        // Cancellation follows the same split as errors.
                        if (isExecuteTask) {
                            orderPayResultHandler.sendEmptyMessageDelayed(ACTION_TASK_WHAT, ACTION_TASK_DELAY_MILLIS);
                        } else {
                            if (null != onPayResultCallback) {
                                onPayResultCallback.call(Result.FAILURE);
                            }
                            dismissAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onFinished() {
                        // 请求完成
                    }
                });
    }

    private void getOrderPayTimeout() {
        // Drops the pending poll; from here any answer except paid, including an error or a
        // cancellation, ends as EXCEED.
        this.orderPayResultHandler.removeMessages(ACTION_TASK_WHAT);
        Map<String, String> queryParamsMap = new HashMap<>();
        queryParamsMap.put("token", AccountManager.with().getToken());
        queryParamsMap.put("ordernumber", orderNo);
        ClientRequest.with().post(HostConstants.queryOrderPayResult, queryParamsMap,
                new Callback.PrepareCallback<String, ResultBody<Integer>>() {

                    @Override
                    public ResultBody<Integer> prepare(String rawResult) throws Throwable {
                        LogHelper.d("查询订单支付结果：" + rawResult);
                        return formatResult(rawResult);
                    }

                    @Override
                    public void onSuccess(ResultBody<Integer> result) {
                        // 订单支付成功.
                        if (result.getCode() == 1
                                && Integer.valueOf(1).equals(result.getData())) {
                            if (null != onPayResultCallback) {
                                onPayResultCallback.call(Result.COMPLETED);
                            }
                            dismissAllowingStateLoss();
                        } else {
                            // 订单支付超时
                            if (null != onPayResultCallback) {
                                onPayResultCallback.call(Result.EXCEED);
                            }
                            dismissAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // 订单支付超时
                        if (null != onPayResultCallback) {
                            onPayResultCallback.call(Result.EXCEED);
                        }
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        // 订单支付超时
                        if (null != onPayResultCallback) {
                            onPayResultCallback.call(Result.EXCEED);
                        }
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void onFinished() {
                        // 请求完成
                    }
                });
    }

    private ResultBody<Integer> formatResult(String rawResult) throws JSONException {
        // Text that is not a JSON object throws JSONException out of prepare.
        JSONObject jsonObject = new JSONObject(rawResult);
        // Reduces the response to code, msg and an integer status from the data object; for
        // example, {"code":1,"msg":"ok","data":{"status":1}} gives status 1 with code 1, which the
        // queries treat as paid.
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        if (jsonObject.has("data")) {
            // A data value that is not an object, or an object without status, yields status 0,
            // which counts as unpaid.
            JSONObject dataObject = jsonObject.optJSONObject("data") != null ? jsonObject.optJSONObject("data") : new JSONObject();
            return ResultBody.create(dataObject != null && dataObject.has("status") ? dataObject.optInt("status") : 0, code, msg);
        } else {
            // Without a data field, only code and msg are passed.
            return ResultBody.create(code, msg);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes both pending messages, and the callbacks for a poll still in flight, so no poll
        // or timeout query runs after the view is gone.
        orderPayResultHandler.removeMessages(ACTION_TASK_WHAT);
        orderPayResultHandler.removeMessages(ACTION_TIMEOUT_WHAT);
        orderPayResultHandler.setOnTaskCallback(null);
        orderPayResultHandler.setTimeoutCallback(null);
        super.onDestroyView();
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_scan_qr_code_pay";
    }
}
