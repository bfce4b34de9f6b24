/*
 * Runs the account flow for one activity. login first passes through the privacy agreement and
 * then shows LoginDialog. Credentials are posted with the game and promotion options, and on
 * success the account and secondary play token are saved, the dialog is closed, and a real-name
 * check is broadcast. logout posts the token if present and, when the stored auto-login flag is
 * on, reopens the login dialog. Role data is posted with the current token and reported to its own
 * callbacks. onDestroy drops the activity so later dialog requests do nothing.
 */
package com.ixtalor.sdk.ui.auth;

import android.app.Activity;
import android.content.Intent;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.content.LocalBroadcastManager;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.data.Option;
import com.ixtalor.sdk.data.RoleBody;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.db.OptionManager;
import com.ixtalor.sdk.data.model.SdkConfiguration;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 账户中心: 登录、注销、角色上报
 */
public class UserApiProvider implements IUserApiProvider {
    /**
     * Preference key for the switch-account auto-login flag, shared by its getter and setter.
     */
    private static final String KEY_AUTO_LOGIN = "after_switch_account_auto_login";

    /**
     * Cleared in onDestroy; showAuthDialog checks it before creating a dialog.
     */
    private Activity activity;
    /**
     * Replaced on every login call and read later when the login response arrives.
     */
    private XTApiCallbacks.OnAuthCallbacks authCallbacks;
    /**
     * Holds only the most recent dialog, which is the one dismissed after a successful login.
     */
    private LoginDialog loginDialog;

    public UserApiProvider(Activity activity) {
        this.activity = activity;
    }

    /**
     * 先确认隐私协议, 再弹出登录框
     */
    @Override
    public void login(final XTApiCallbacks.OnAuthCallbacks callbacks) {
        // Stored before the agreement prompt so the asynchronous login response can still report
        // to it.
        this.authCallbacks = callbacks;
        XTApiManager.with().showPrivacyAgreementDialog(activity, new XTApiCallbacks.OnAuthorizeCallbacks() {
            @Override
            public void onGranted() {
                showAuthDialog();
            }

            @Override
            public void onDenied() {
                if (callbacks != null)
                    callbacks.onDeclinePrivacyAgreement();
            }
        });
    }

    @Override
    public void showAuthDialog() {
        if (activity == null) {
            return;
        }
        // Each call builds a new dialog and replaces the previous reference.
        loginDialog = new LoginDialog();
        loginDialog.setOnLoginCallback(new Callback.Callable<String[]>() {
            @Override
            public void call(String[] accountAndPassword) {
                requestLogin(accountAndPassword[0], accountAndPassword[1]);
            }
        });
        loginDialog.showDialog(activity.getFragmentManager());
    }

    private void requestLogin(final String account, String password) {
        Option option = OptionManager.with().getOption();
        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("password", password);
        params.put("game_id", option.getGameId());
        params.put("promote_id", option.getPromoteId());
        params.put("promote_account", option.getPromoteAccount());
        ClientRequest.with().post(HostConstants.login, params, new ClientRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // On rejection the message is both toasted and passed to onAuthFailure, and the
                // dialog stays open for another attempt.
                if (result.optInt("code") != 1) {
                    ToastHelper.show(result.optString("msg"));
                    if (authCallbacks != null)
                        authCallbacks.onAuthFailure(result.optString("msg"));
                    return;
                }
                JSONObject data = result.optJSONObject("data");
                AuthResult authResult = new AuthResult(1, data.optString("uid"), data.optString("token"),
                        data.optString("id_card"), data.optString("real_name"));
                // The account is saved before onAuthSuccess fires, so the callback and later
                // requests see the new token.
                AccountManager.with().saveAccount(authResult.getUid(), account, authResult.getToken(),
                        authResult.getIdCard(), authResult.getRealName());
                // This user_play_token is read back when GamePropsBuyActivity creates an order.
                AccountManager.with().saveSecondaryAccount(new SecondaryAccountLoginResult(data.optString("user_play_token")));
                if (loginDialog != null)
                    loginDialog.dismissAllowingStateLoss();
                if (authCallbacks != null)
                    authCallbacks.onAuthSuccess(authResult);
                // 登录完成后检测实名状态
                Intent intent = new Intent(Constant.getAction(activity, ".CheckRealNameAuthState"));
                // The broadcast carries the auth result and the server's sdk_configuration object
                // on the .CheckRealNameAuthState action, after the success callback has run.
                intent.putExtra("player_real_name_state", authResult);
                intent.putExtra("console_sdk_configuration", new SdkConfiguration(data.optJSONObject("sdk_configuration")));
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        });
    }

    /**
     * 通知服务端注销; 开启了切换账号后自动登录时重新弹出登录框
     */
    @Override
    public void logout(String token) {
        // An empty token skips the server call, but the auto-login step below still runs.
        if (TextHelper.isNotEmpty(token)) {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            // The logout response is ignored, and no local account state is cleared here.
            ClientRequest.with().post(HostConstants.logout, params, new ClientRequest.JsonCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                }
            });
        }
        // The login dialog reopens immediately, without waiting for the logout request to finish.
        if (isAfterSwitchAccountAutoLogin()) {
            showAuthDialog();
        }
    }

    @Override
    public boolean isAfterSwitchAccountAutoLogin() {
        return PreferencesHelper.getDefault().getBoolean(KEY_AUTO_LOGIN);
    }

    @Override
    public void setAfterSwitchAccountAutoLogin(boolean enabled) {
        PreferencesHelper.getDefault().put(KEY_AUTO_LOGIN, enabled);
    }

    @Override
    public void setUserPlayerCharacters(RoleBody roleBody,
                                        final XTApiCallbacks.OnUserPlayerCharactersCallbacks callbacks) {
        // The role parameters are copied into a new map so adding the token leaves the RoleBody's
        // own map unchanged.
        Map<String, String> params = new HashMap<>(roleBody.getParams());
        params.put("token", AccountManager.with().getToken());
        ClientRequest.with().post(HostConstants.uploadRole, params, new ClientRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // Without callbacks the response is simply discarded.
                if (callbacks == null)
                    return;
                if (result.optInt("code") == 1) {
                    callbacks.onSuccess();
                } else {
                    // On a non-1 code the whole JSON response text is passed as the failure
                    // message.
                    callbacks.onFailure(result.toString());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (callbacks != null)
                    callbacks.onFailure(String.valueOf(ex.getMessage()));
            }
        });
    }

    /**
     * Only the activity reference is dropped, so requests already in flight can still reach their
     * callbacks.
     */
    @Override
    public void onDestroy() {
        // Activity已销毁, 不再弹出登录框
        activity = null;
    }
}
