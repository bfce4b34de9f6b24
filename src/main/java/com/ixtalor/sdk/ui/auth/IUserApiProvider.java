/*
 * Declares the account operations the SDK exposes: dialog login, logout by token, the
 * switch-account auto-login setting, role reporting, and release when the activity ends.
 */
package com.ixtalor.sdk.ui.auth;

import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.data.RoleBody;

public interface IUserApiProvider {

    void login(XTApiCallbacks.OnAuthCallbacks callbacks);

    void showAuthDialog();

    void logout(String token);

    boolean isAfterSwitchAccountAutoLogin();

    void setAfterSwitchAccountAutoLogin(boolean enabled);

    void setUserPlayerCharacters(RoleBody roleBody, XTApiCallbacks.OnUserPlayerCharactersCallbacks callbacks);

    void onDestroy();
}
