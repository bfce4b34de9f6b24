/*
 * The SDK's public surface for a host game. Initialising takes an app key or an Option, with
 * optional init callbacks. Login, logout, switch-account auto-login and role reporting come next,
 * along with the float window and menu, orientation, privacy consent, real-name and anti-addiction
 * prompts, recharge, picture picking, exit and the version string. Results come back through the
 * XTApiCallbacks interfaces passed in or set here.
 */
package com.ixtalor.sdk;

import android.app.Activity;
import android.content.Intent;

import com.ixtalor.core.util.ActivityOrientation;
import com.ixtalor.sdk.data.Option;
import com.ixtalor.sdk.data.OrderBody;
import com.ixtalor.sdk.data.RoleBody;

/**
 * SDK对外接口, 由XTApiManager.with()获取
 */
public interface IXTApiManager {

    void register(Activity activity, String key);

    /**
     * The callback variants report the outcome through onInitSuccess or through onInitFailure with
     * an error text.
     */
    void register(Activity activity, String key, XTApiCallbacks.OnInitCallbacks callbacks);

    void register(Activity activity, Option option);

    void register(Activity activity, Option option, XTApiCallbacks.OnInitCallbacks callbacks);

    /**
     * Takes the same parameters as Activity.onActivityResult with the activity in front, so a host
     * can pass its own call straight through.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void showFloatWindow(boolean visible);

    boolean isShowingFloatWindow();

    void showMenu(boolean show);

    ActivityOrientation getScreenOrientation();

    void setScreenOrientation(ActivityOrientation orientation);

    void showPrivacyAgreementDialog(Activity activity, XTApiCallbacks.OnAuthorizeCallbacks callbacks);

    /**
     * The outcome arrives as an AuthResult, a failure message, or a separate privacy-declined
     * signal.
     */
    void login(XTApiCallbacks.OnAuthCallbacks callbacks);

    void logout();

    void setOnLogoutCallback(XTApiCallbacks.OnLogoutCallbacks callbacks);

    boolean isAfterSwitchAccountAutoLogin();

    void setAfterSwitchAccountAutoLogin(boolean enabled);

    void startAutoLogin();

    /**
     * Failure hands back a string named json rather than a parsed object.
     */
    void setUserPlayerCharacters(RoleBody roleBody, XTApiCallbacks.OnUserPlayerCharactersCallbacks callbacks);

    void setOnAntiAddictionCallbacks(XTApiCallbacks.OnAntiAddictionCallbacks callbacks);

    void showRealNameAlertDialog(Activity activity, boolean isVisitors, boolean isTimeOut, boolean mustCheckAuth);

    void setOnRealNameAuthCallbacks(XTApiCallbacks.OnRealNameAuthCallbacks callbacks);

    void showAntiAddictionAlertDialog();

    void recharge(OrderBody body, XTApiCallbacks.OnRechargeResultCallbacks callbacks);

    void showPicture(XTApiCallbacks.OnPictureSelectedCallbacks callbacks);

    void showExitGameAlertDialog(XTApiCallbacks.OnExitGameCallbacks callbacks);

    void setOnExitGameCallback(XTApiCallbacks.OnExitGameCallbacks callbacks);

    void exit();

    String getVersion();
}
