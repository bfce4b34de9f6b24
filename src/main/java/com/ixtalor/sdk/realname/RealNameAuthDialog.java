/*
 * Collects a name and an ID number and passes them to the submit callback, or closes itself and
 * tells the cancel callback. Its layout and views are looked up by resource name.
 */
package com.ixtalor.sdk.realname;

import android.view.View;
import android.widget.EditText;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.ViewHelper;

/**
 * 实名认证框: 姓名、身份证号
 */
public class RealNameAuthDialog extends BaseDialogFragment {
    private Callback.Callable<String[]> onSubmitCallback;
    private Callback.Callable<Void> onCancelCallback;

    public void setOnSubmitCallback(Callback.Callable<String[]> callback) {
        this.onSubmitCallback = callback;
    }

    public void setOnCancelCallback(Callback.Callable<Void> callback) {
        this.onCancelCallback = callback;
    }

    @Override
    protected void initView(View parent) {
        // Back presses and outside taps cannot close the dialog, so the cancel button is the only
        // way out offered here.
        setCancelable(false);
        final EditText nameView = (EditText) findViewById(parent, "real_name_name");
        final EditText idCardView = (EditText) findViewById(parent, "real_name_id_card");
        ViewHelper.setSingleClick(findViewById(parent, "real_name_confirm"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes {name, idCard}, both trimmed, and leaves the dialog open for the caller
                // to close. The click handlers call both callbacks without a null check, so both
                // must be set before any tap.
                onSubmitCallback.call(new String[]{nameView.getText().toString().trim(),
                        idCardView.getText().toString().trim()});
            }
        });
        findViewById(parent, "real_name_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog before notifying, and the cancel callback receives null as
                // its Void argument.
                dismissAllowingStateLoss();
                onCancelCallback.call(null);
            }
        });
    }

    @Override
    protected void initData() {
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_real_name";
    }
}
