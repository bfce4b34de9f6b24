/*
 * Shows a non-cancellable login form. When confirm is pressed with both fields filled, it hands
 * the account and password to the registered callback as a two-element array. The dialog never
 * dismisses itself; closing it is left to whoever receives the callback.
 */
package com.ixtalor.sdk.ui.auth;

import android.view.View;
import android.widget.EditText;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;

/**
 * 登录框: 账号、密码、登录
 */
public class LoginDialog extends BaseDialogFragment {
    private EditText accountView;
    private EditText passwordView;
    private Callback.Callable<String[]> onLoginCallback;

    public void setOnLoginCallback(Callback.Callable<String[]> callback) {
        this.onLoginCallback = callback;
    }

    @Override
    protected void initView(View parent) {
        // Back press cannot close the form, so leaving it depends on the callback owner.
        setCancelable(false);
        accountView = (EditText) findViewById(parent, "login_account");
        passwordView = (EditText) findViewById(parent, "login_password");
        ViewHelper.setSingleClick(findViewById(parent, "login_confirm"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is trimmed but the password is not, so spaces inside a password are
                // kept. An account of only spaces counts as empty.
                String account = accountView.getText().toString().trim();
                String password = passwordView.getText().toString();
                if (TextHelper.isEmpty(account) || TextHelper.isEmpty(password)) {
                    ToastHelper.show("请输入账号和密码");
                    return;
                }
                // With no callback set, valid input is silently dropped.
                if (onLoginCallback != null) {
                    // Index 0 holds the account and index 1 the password, which UserApiProvider
                    // relies on.
                    onLoginCallback.call(new String[]{account, password});
                }
            }
        });
    }

    @Override
    protected void initData() {
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_login";
    }
}
