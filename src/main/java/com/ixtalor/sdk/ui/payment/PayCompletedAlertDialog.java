/*
 * Shows a non-cancelable result dialog whose title, status icon and button text color follow one
 * boolean read from the fragment arguments: true gives the success look, while false or a missing
 * argument gives the failure look. The single button passes that same boolean to an optional
 * callback and then dismisses the dialog. The width is recomputed as 65% of the screen width on
 * every start, resume and configuration change, so it follows rotation.
 */
package com.ixtalor.sdk.ui.payment;

import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.ViewHelper;

/**
 * 支付完成通知弹窗
 */
public class PayCompletedAlertDialog extends BaseDialogFragment {

    private static final String EXTRA_COMPLETED_TYPE = "pay_completed_type";

    private TextView titleView;
    private ImageView statusView;
    private TextView completedView;

    /**
     * Read when the button is clicked rather than when the listener is built, so a callback set on
     * the instance returned by show still takes effect.
     */
    private Callback.Callable<Boolean> onCompletedCallback;

    public static PayCompletedAlertDialog show(final FragmentManager manager,
                                               final boolean isPayCompleted) {
        final Bundle args = new Bundle();
        args.putBoolean(EXTRA_COMPLETED_TYPE, isPayCompleted);
        return (PayCompletedAlertDialog) new PayCompletedAlertDialog()
                .showDialog(manager, PayCompletedAlertDialog.class.getSimpleName(), args);
    }

    public void setOnCompletedCallback(final Callback.Callable<Boolean> callback) {
        this.onCompletedCallback = callback;
    }

    @Override
    protected void initView(View parent) {
        // Back press and outside touches cannot close the dialog, so the button, and with it the
        // callback, is the only way out.
        setCancelable(false);
        titleView = (TextView) this.findViewById(parent, "pay_completed_title");
        statusView = (ImageView) this.findViewById(parent, "pay_completed_status");
        completedView = (TextView) this.findViewById(parent, "pay_completed_button");
    }

    @Override
    protected void initData() {
        // Without arguments the flag reads as false, so the dialog falls back to the failure
        // state.
        final Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;
        final boolean isPayCompleted = args.getBoolean(EXTRA_COMPLETED_TYPE, false);
        titleView.setText(isPayCompleted ? "支付成功" : "支付失败");
        statusView.setImageResource(this.getDrawableId(isPayCompleted ? "xt_svg_success" : "xt_svg_failure"));
        completedView.setTextColor(Color.parseColor(isPayCompleted ? "#49BE51" : "#FF5100"));
        completedView.setSelected(isPayCompleted);
        ViewHelper.setSingleClick(completedView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != onCompletedCallback) {
                    // The callback runs before dismissAllowingStateLoss, which closes the dialog
                    // without throwing even if the fragment state was already saved.
                    onCompletedCallback.call(isPayCompleted);
                }
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        resizeWindow();
    }

    @Override
    public void onResume() {
        super.onResume();
        resizeWindow();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resizeWindow();
    }

    private void resizeWindow() {
        // Recomputed from the current screen width each time; for example, a 1080 px wide screen
        // gives a width of about 702 px.
        final int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), 0.65F).intValue();
        setDialogWidth(width);
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_pay_completed_alert";
    }
}
