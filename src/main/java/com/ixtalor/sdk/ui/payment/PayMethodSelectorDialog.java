/*
 * Lets the user pick a payment method from a bottom-anchored dialog. The options come either from
 * a PayMethodOptions placed in the arguments by toBundle or, when that is absent, from a server
 * request authorised by the stored account token. setPayMethodList keeps the raw server entries in
 * payMethodList and turns each enabled Alipay or WeChat entry into a display row for the adapter,
 * with mode 3 and mode 1 respectively. On confirm, findPayMethodByMethod maps the checked row back
 * to its raw entry through that same list and hands it to the callback. Cancel closes the dialog
 * without calling back.
 */
package com.ixtalor.sdk.ui.payment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.PayMethod;
import com.ixtalor.sdk.data.model.PayMethodOptions;
import com.ixtalor.sdk.ui.payment.adapter.PayMethodListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 支付方式选择
 */
public class PayMethodSelectorDialog extends BaseDialogFragment {

    private static final String EXTRA_PAY_METHOD_LIST = "pay_method_list";

    /**
     * Holds the display rows and their checked state; the confirm handler asks it for the selected
     * row.
     */
    private final PayMethodListAdapter adapter = new PayMethodListAdapter();
    /**
     * Raw server entries, including disabled ones and unknown codes, used to map a selected row
     * back to its entry.
     */
    private final List<PayMethodOptions.PayList> payMethodList = new ArrayList<>();

    private Callback.Callable<PayMethodOptions.PayList> onCallback;

    /**
     * Builds the arguments for this dialog when the options are already known, which spares the
     * network fetch in initData.
     */
    public static Bundle toBundle(final PayMethodOptions payMethodOptions) {
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_PAY_METHOD_LIST, payMethodOptions);
        return args;
    }

    public void setOnCallback(final Callback.Callable<PayMethodOptions.PayList> callback) {
        this.onCallback = callback;
    }

    @Override
    protected void initView(View parent) {
        final ListView listView = (ListView) findViewById(parent, "pay_method_list");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
                // Only updates the checked row in the adapter; nothing is reported until confirm
                // is pressed.
                adapter.setItemCheck(position);
            }
        });
        listView.setAdapter(adapter);
        findViewById(parent, "pay_method_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ViewHelper.setSingleClick(findViewById(parent, "pay_method_confirm"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PayMethod payMethod = adapter.getSelected();
                final PayMethodOptions.PayList payMethodInfo = findPayMethodByMethod(payMethod);
                // When no raw entry matches the selected row, the user is prompted and the dialog
                // stays open.
                if (null == payMethodInfo) {
                    ToastHelper.show("请选择一种支付方式!");
                } else {
                    // With no callback set, confirm neither reports nor dismisses, so the dialog
                    // stays open.
                    if (null != onCallback) {
                        onCallback.call(payMethodInfo);
                        dismissAllowingStateLoss();
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        refreshWindowSize(configuration);
    }

    private void refreshWindowSize(Configuration configuration) {
        // Uses the hosting activity's window as a readiness check and skips resizing when it is
        // missing.
        final Window window = getActivity().getWindow();
        if (null == window) {
            return;
        }
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // 竖屏占满屏幕宽度, 横屏占一半
        double multiply = configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? 1.0 : 0.5;
        // Screen width times 1.0 in portrait or 0.5 otherwise; for example, a 2340 px landscape
        // width gives 1170 px, and the height wraps the content.
        int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), multiply).intValue();
        setDialogWidthAndHeight(width, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void initData() {
        // refreshWindowSize sets CENTER_HORIZONTAL | BOTTOM on every start, resume and
        // configuration change.
        setGravity(Gravity.BOTTOM);
        final Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;
        final PayMethodOptions payMethodOptions = args.getParcelable(EXTRA_PAY_METHOD_LIST);
        // Options passed in the arguments win; the server is asked only when none were given.
        if (null != payMethodOptions) {
            setPayMethodList(payMethodOptions);
        } else {
            getPayMethodList();
        }
    }

    private void getPayMethodList() {
        String token = AccountManager.with().getToken();
        // Without a token no request is sent, the list stays empty and confirm can only show the
        // prompt.
        if (TextHelper.isNotEmpty(token)) {
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("token", token);
            ClientRequest.with().post(HostConstants.getPayList, paramsMap,
                    new Callback.PrepareCallback<String, ResultBody<PayMethodOptions>>() {

                        @Override
                        public ResultBody<PayMethodOptions> prepare(String rawResult) throws Throwable {
                            return PayMethodOptions.format(rawResult);
                        }

                        @Override
                        public void onSuccess(ResultBody<PayMethodOptions> result) {
                            // Closed before the list arrived: there is nothing left to fill.
                            if (null == getActivity()) {
                                return;
                            }
                            // Code 1 marks success; any other code shows the server message and
                            // leaves the current list unchanged.
                            if (result.getCode() == 1) {
                                setPayMethodList(result.getData());
                            } else {
                                ToastHelper.show(result.getMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            // Network failures and cancellation only show a toast and log; the
                            // dialog stays open with whatever list it had.
                            ToastHelper.show("网络异常");
                            LogHelper.e(ex.getMessage());
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                            ToastHelper.show("网络异常");
                            LogHelper.e(cex.getMessage());
                        }

                        @Override
                        public void onFinished() {
                        }
                    });
        }
    }

    private void setPayMethodList(PayMethodOptions payMethodOptions) {
        // Clearing first makes a repeated call replace the list rather than append to it.
        if (!this.payMethodList.isEmpty()) {
            payMethodList.clear();
        }
        // A null options object or a null list is treated as empty, which leaves the adapter with
        // no rows.
        payMethodList.addAll(payMethodOptions != null && payMethodOptions.getPayList() != null ? payMethodOptions.getPayList() : Collections.<PayMethodOptions.PayList>emptyList());
        List<PayMethod> listPayMethodList = new ArrayList<>();
        for (PayMethodOptions.PayList pay : payMethodList) {
            // Only enabled entries with the Alipay or WeChat code become rows; everything else is
            // kept in payMethodList but not shown.
            if (pay.getPayCode().equals(PayResultDispatcher.PAYMENT_METHOD_ALIPAY) && pay.isPayStatus()) {
                PayMethod alipayMethod = PayMethod.newBuilder(3).
                        setIcon(ResHelper.getDrawable(getActivity(), "xt_icon_alipay")).
                        setTitle("支付宝支付").
                        build();
                listPayMethodList.add(alipayMethod);
            } else if (pay.getPayCode().equals(PayResultDispatcher.PAYMENT_METHOD_WECHAT) && pay.isPayStatus()) {
                // The WeChat row is built already checked, so it is preselected whenever it is
                // offered.
                PayMethod wechatMethod = PayMethod.newBuilder(1).
                        setIcon(ResHelper.getDrawable(getActivity(), "xt_icon_wechat")).
                        setTitle("微信支付").
                        setChecked(true).
                        build();
                listPayMethodList.add(wechatMethod);
            }
        }
        // Reverses the server order for display; for example, entries [Alipay, WeChat] give rows
        // [WeChat, Alipay].
        Collections.reverse(listPayMethodList);

        adapter.setDataChanged(listPayMethodList);
    }

    /**
     * Returns the first raw entry whose code matches the row's mode, 3 for Alipay and 1 for
     * WeChat, without rechecking its enabled flag; returns null when no entry matches.
     */
    private PayMethodOptions.PayList findPayMethodByMethod(final PayMethod payMethod) {

        for (PayMethodOptions.PayList pay : payMethodList) {
            if (pay.getPayCode().equals(PayResultDispatcher.PAYMENT_METHOD_ALIPAY) && payMethod.getMode() == 3) {
                return pay;
            } else if (pay.getPayCode().equals(PayResultDispatcher.PAYMENT_METHOD_WECHAT) && payMethod.getMode() == 1) {
                return pay;
            }
        }
        return null;
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.BottomSheetDialog";
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_pay_method_selector";
    }
}
