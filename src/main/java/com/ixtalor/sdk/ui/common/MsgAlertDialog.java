/*
 * A reusable alert with a title, a message, a confirm button and an optional cancel button,
 * configured through its Builder. The builder packs the text and the cancel flag into fragment
 * arguments and sets the confirm listener directly on the new fragment. initView only keeps the
 * root view, and initData later reads the arguments and wires the buttons, so initView must run
 * first.
 */
package com.ixtalor.sdk.ui.common;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;

/**
 * 通用提示弹窗: 标题、内容、确定与取消
 */
public class MsgAlertDialog extends BaseDialogFragment {
    private static final String EXTRA_TITLE = "msg_alert_title";
    private static final String EXTRA_MESSAGE = "msg_alert_message";
    private static final String EXTRA_SHOW_CANCEL = "msg_alert_show_cancel";

    private View.OnClickListener onConfirmListener;
    /**
     * Root view saved by initView for initData to search, since initData receives no view.
     */
    private View parent;

    @Override
    protected void initView(View parent) {
        this.parent = parent;
    }

    @Override
    protected void initData() {
        // When no arguments are set, an empty bundle is used, which shows blank text with the
        // cancel button.
        final Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;
        ((TextView) findViewById(parent, "msg_alert_title")).setText(args.getString(EXTRA_TITLE));
        ((TextView) findViewById(parent, "msg_alert_message")).setText(args.getString(EXTRA_MESSAGE));
        // 不显示取消时只能通过确定关闭
        boolean showCancel = args.getBoolean(EXTRA_SHOW_CANCEL, true);
        // Showing no cancel button also disables the back key and outside touches, leaving confirm
        // as the only way out.
        setCancelable(showCancel);
        View cancelView = findViewById(parent, "msg_alert_cancel");
        cancelView.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        findViewById(parent, "msg_alert_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the confirm listener runs.
                dismissAllowingStateLoss();
                if (onConfirmListener != null) {
                    onConfirmListener.onClick(v);
                }
            }
        });
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_msg_alert";
    }

    public static class Builder {
        /**
         * Collects title, message and cancel flag to become the dialog's arguments when shown.
         */
        private final Bundle args = new Bundle();
        private View.OnClickListener onConfirmListener;

        public Builder setTitle(String title) {
            args.putString(EXTRA_TITLE, title);
            return this;
        }

        public Builder setMessage(String message) {
            args.putString(EXTRA_MESSAGE, message);
            return this;
        }

        /**
         * If never called, the dialog reads the default of true and shows the cancel button.
         */
        public Builder setShowCancel(boolean showCancel) {
            args.putBoolean(EXTRA_SHOW_CANCEL, showCancel);
            return this;
        }

        public Builder setOnConfirmListener(View.OnClickListener listener) {
            this.onConfirmListener = listener;
            return this;
        }

        public MsgAlertDialog show(FragmentManager manager) {
            MsgAlertDialog dialog = new MsgAlertDialog();
            dialog.onConfirmListener = onConfirmListener;
            // The simple class name is used as the fragment tag.
            return (MsgAlertDialog) dialog.showDialog(manager, MsgAlertDialog.class.getSimpleName(), args);
        }
    }
}
