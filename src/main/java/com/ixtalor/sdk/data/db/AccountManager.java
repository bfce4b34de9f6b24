/*
 * Keeps the logged-in account, plus an optional secondary play token, as string entries in
 * PreferencesHelper's default store. Every getter falls back to an empty string, and login state
 * depends only on whether a token is stored.
 */
package com.ixtalor.sdk.data.db;

import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;

/**
 * 登录账号信息, 保存在PreferencesHelper中
 */
public class AccountManager {
    private static final AccountManager INSTANCE = new AccountManager();

    public static AccountManager with() {
        return INSTANCE;
    }

    public void saveAccount(String uid, String account, String token, String idCard, String realName) {
        PreferencesHelper.getDefault().put("account_uid", uid);
        PreferencesHelper.getDefault().put("account_name", account);
        PreferencesHelper.getDefault().put("account_token", token);
        // Real name and ID card are written through saveRealName, so both save paths use the same
        // keys.
        saveRealName(realName, idCard);
    }

    public void saveRealName(String realName, String idCard) {
        PreferencesHelper.getDefault().put("account_real_name", realName);
        PreferencesHelper.getDefault().put("account_id_card", idCard);
    }

    public void saveSecondaryAccount(SecondaryAccountLoginResult result) {
        PreferencesHelper.getDefault().put("secondary_play_token", result.getUserPlayToken());
    }

    /**
     * True only when a non-empty token is stored, so it becomes false after clearAccount.
     */
    public boolean isAuthToken() {
        return TextHelper.isNotEmpty(getToken());
    }

    public String getToken() {
        return PreferencesHelper.getDefault().getString("account_token", "");
    }

    public String getUid() {
        return PreferencesHelper.getDefault().getString("account_uid", "");
    }

    public String getAccount() {
        return PreferencesHelper.getDefault().getString("account_name", "");
    }

    public String getIdCard() {
        return PreferencesHelper.getDefault().getString("account_id_card", "");
    }

    /**
     * 未登录子账号时返回null
     */
    public SecondaryAccountLoginResult getSecondaryAccount() {
        String playToken = PreferencesHelper.getDefault().getString("secondary_play_token", "");
        // Only the play token is stored, so the object is rebuilt from it, and an empty token
        // means there is no secondary account.
        return TextHelper.isEmpty(playToken) ? null : new SecondaryAccountLoginResult(playToken);
    }

    public void clearAccount() {
        // Overwrites all five account entries with empty strings rather than removing them. The
        // secondary play token is left unchanged.
        saveAccount("", "", "", "", "");
    }

    public void clearSecondaryAccount() {
        PreferencesHelper.getDefault().put("secondary_play_token", "");
    }
}
