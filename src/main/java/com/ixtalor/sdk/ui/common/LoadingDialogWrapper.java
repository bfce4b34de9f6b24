/*
 * Wraps a non-cancellable progress dialog with a fixed loading message behind a factory method
 * plus show and dismiss.
 */
package com.ixtalor.sdk.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 加载中弹窗
 */
public class LoadingDialogWrapper {
    private final ProgressDialog dialog;

    private LoadingDialogWrapper(Activity activity) {
        dialog = new ProgressDialog(activity);
        dialog.setMessage("加载中...");
        dialog.setCancelable(false);
    }

    public static LoadingDialogWrapper create(Activity activity) {
        return new LoadingDialogWrapper(activity);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        // Dismissing a dialog that is not showing does nothing, so repeated dismiss calls are
        // harmless.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
