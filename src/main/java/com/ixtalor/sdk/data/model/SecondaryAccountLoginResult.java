/*
 * Holds only a secondary account's play token, which AccountManager stores and rebuilds this
 * object from.
 */
package com.ixtalor.sdk.data.model;

/**
 * 子账号登录结果
 */
public class SecondaryAccountLoginResult {
    private final String userPlayToken;

    public SecondaryAccountLoginResult(String userPlayToken) {
        this.userPlayToken = userPlayToken;
    }

    public String getUserPlayToken() {
        return userPlayToken;
    }
}
