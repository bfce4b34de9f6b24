/*
 * Shows a non-cancellable privacy and permission prompt in the shared alert layout. Confirm asks
 * the hosting activity for the storage read permission, dismisses, and then forwards the click.
 * Cancel only dismisses and forwards to its own listener. Both listeners are optional and take
 * effect only if set before a button is pressed.
 */
package com.ixtalor.sdk.ui.agreement;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;

/**
 * 权限与隐私协议提示, 使用通用提示弹窗的布局
 */
public class PermissionsPromptDialog extends BaseDialogFragment {
    /**
     * SDK申请的权限, 均在清单中声明
     */
    public static final String[] PERMISSION = {Manifest.permission.READ_EXTERNAL_STORAGE};

    private View.OnClickListener onConfirmListener;
    private View.OnClickListener onCancelListener;

    public void setOnConfirmListener(View.OnClickListener listener) {
        this.onConfirmListener = listener;
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        this.onCancelListener = listener;
    }

    @Override
    protected void initView(View parent) {
        // Back press and outside touches cannot close the prompt, so the user must choose one of
        // the two buttons.
        setCancelable(false);
        ((TextView) findViewById(parent, "msg_alert_title")).setText("权限与隐私协议");
        ((TextView) findViewById(parent, "msg_alert_message")).setText("请阅读并同意用户协议与隐私政策。为选择图片，SDK需要读取存储的权限。");
        findViewById(parent, "msg_alert_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request uses code 0. The grant result goes to the activity's
                // onRequestPermissionsResult, not to this dialog, and Activity.requestPermissions
                // needs API level 23 or higher.
                getActivity().requestPermissions(PERMISSION, 0);
                dismissAllowingStateLoss();
                // The optional listener runs after the dialog is dismissed, so it must not expect
                // the dialog to still be showing.
                if (onConfirmListener != null)
                    onConfirmListener.onClick(v);
            }
        });
        findViewById(parent, "msg_alert_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                if (onCancelListener != null)
                    onCancelListener.onClick(v);
            }
        });
    }

    /**
     * Nothing to load, because all text and click handling are set up in initView.
     */
    @Override
    protected void initData() {
    }

    @Override
    protected String getLayoutResName() {
        // This reuses MsgAlertDialog's layout, so the msg_alert_* view ids looked up above must
        // exist in it.
        return "xt_dialog_msg_alert";
    }
}
