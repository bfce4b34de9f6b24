/*
 * Holds the SDK start-up settings. getOption decodes them from a Base64 JSON key, and Builder
 * assembles instances. checkOptionParams rejects settings that lack a game ID or server address,
 * and lets a channel written into the package replace the promotion fields.
 */
package com.ixtalor.sdk.data;

import android.util.Base64;

import com.ixtalor.core.channel.Channel;
import com.ixtalor.core.channel.ChannelReader;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * SDK初始化参数
 */
public class Option {
    private String promoteId;
    private String promoteAccount;
    private String gameId;
    private String gameName;
    private String accessKey;
    private String ipAddress;
    private boolean debug;

    public interface OnOptionSaveCallback {
        void onSuccess(Option savedOption);

        void onFailure(String error);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * 由初始化key(参数JSON的Base64文本)得到参数, 无法读取时返回null
     */
    public static Option getOption(String key) {
        try {
            // Decodes the key as Base64, reads the bytes as UTF-8 and parses them as one JSON
            // object. A malformed Base64 string or bad JSON throws and ends in the catch below.
            JSONObject json = new JSONObject(new String(Base64.decode(key, Base64.DEFAULT), StandardCharsets.UTF_8));
            // optString gives an empty string and optBoolean gives false for a missing key. A key
            // without game_id therefore yields an Option with an empty game ID, not null.
            return newBuilder()
                    .setPromoteId(json.optString("promote_id"))
                    .setPromoteAccount(json.optString("promote_account"))
                    .setGameId(json.optString("game_id"))
                    .setGameName(json.optString("game_name"))
                    .setAccessKey(json.optString("access_key"))
                    .setIpAddress(json.optString("ip_address"))
                    .setDebug(json.optBoolean("debug"))
                    .build();
        } catch (Exception e) {
            LogHelper.e("初始化key解析失败：" + e.getMessage());
            // Any decoding or parsing failure is logged and becomes null, which checkOptionParams
            // also rejects.
            return null;
        }
    }

    /**
     * 游戏ID或服务器地址为空时返回null; APK写入了渠道时以渠道的推广信息为准
     */
    public static Option checkOptionParams(Option option) {
        // A null option is rejected, and so is one whose game ID or server address TextHelper
        // finds empty.
        if (option == null || TextHelper.isEmpty(option.gameId) || TextHelper.isEmpty(option.ipAddress)) {
            return null;
        }
        Channel channel = ChannelReader.with().getChannel();
        // The channel replaces both promotion fields only when its promote ID is non-empty, and
        // its account is copied then even if it is empty. The object passed in is itself changed
        // and returned.
        if (TextHelper.isNotEmpty(channel.getPromoteId())) {
            option.promoteId = channel.getPromoteId();
            option.promoteAccount = channel.getPromoteAccount();
        }
        return option;
    }

    public String getPromoteId() {
        return promoteId;
    }

    public String getPromoteAccount() {
        return promoteAccount;
    }

    public String getGameId() {
        return gameId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public boolean isDebug() {
        return debug;
    }

    public static class Builder {
        /**
         * Every setter writes into this one instance and build does not copy it, so setters called
         * after build still change the returned Option.
         */
        private final Option option = new Option();

        public Builder setPromoteId(String promoteId) {
            option.promoteId = promoteId;
            return this;
        }

        public Builder setPromoteAccount(String promoteAccount) {
            option.promoteAccount = promoteAccount;
            return this;
        }

        public Builder setGameId(String gameId) {
            option.gameId = gameId;
            return this;
        }

        public Builder setGameName(String gameName) {
            option.gameName = gameName;
            return this;
        }

        public Builder setAccessKey(String accessKey) {
            option.accessKey = accessKey;
            return this;
        }

        public Builder setIpAddress(String ipAddress) {
            option.ipAddress = ipAddress;
            return this;
        }

        public Builder setDebug(boolean debug) {
            option.debug = debug;
            return this;
        }

        public Option build() {
            return option;
        }
    }
}
