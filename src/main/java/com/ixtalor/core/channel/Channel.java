/*
 * An immutable value holding a promote id, a promote account and a version, with a readable
 * toString for logs.
 */
package com.ixtalor.core.channel;

/**
 * 渠道信息
 */
public class Channel {
    private final String promoteId;
    private final String promoteAccount;
    private final String version;

    /**
     * Uses empty strings rather than null, so getters on a default Channel never return null.
     */
    public Channel() {
        this("", "", "");
    }

    public Channel(String promoteId, String promoteAccount, String version) {
        this.promoteId = promoteId;
        this.promoteAccount = promoteAccount;
        this.version = version;
    }

    public String getPromoteId() {
        return promoteId;
    }

    public String getPromoteAccount() {
        return promoteAccount;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // Values are printed as they are, so a null field built through the three-argument
        // constructor shows as null.
        return "Channel{promoteId='" + promoteId + "', promoteAccount='" + promoteAccount
                + "', version='" + version + "'}";
    }
}
