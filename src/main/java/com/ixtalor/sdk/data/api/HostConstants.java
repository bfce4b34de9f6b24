/*
 * Holds the server endpoint URLs as static fields that stay null until initUrl runs, so it must be
 * called before any request uses them. Each URL is the chosen base followed by a fixed path.
 */
package com.ixtalor.sdk.data.api;

import com.ixtalor.core.util.TextHelper;

/**
 * 服务端接口地址, 由initUrl按服务器地址生成
 */
public class HostConstants {
    public static String login;
    public static String logout;
    public static String uploadRole;
    public static String realNameAuth;
    public static String onlineTime;
    public static String report;
    public static String notice;
    public static String update;
    public static String getPayList;
    public static String createOrder;
    public static String queryOrderPayResult;

    /**
     * 系统属性xt.host有值时优先使用该地址
     */
    public static void initUrl(String address) {
        String host = System.getProperty("xt.host");
        // A non-empty xt.host system property takes priority over the passed address. Each path is
        // appended to the base unchanged, so a base B gives B + "/sdk/user/login".
        String base = TextHelper.isNotEmpty(host) ? host : address;
        login = base + "/sdk/user/login";
        logout = base + "/sdk/user/logout";
        uploadRole = base + "/sdk/user/role";
        realNameAuth = base + "/sdk/user/realname";
        onlineTime = base + "/sdk/user/online";
        report = base + "/sdk/report";
        notice = base + "/sdk/notice";
        update = base + "/sdk/update";
        getPayList = base + "/sdk/pay/list";
        createOrder = base + "/sdk/pay/create";
        queryOrderPayResult = base + "/sdk/pay/query";
    }
}
