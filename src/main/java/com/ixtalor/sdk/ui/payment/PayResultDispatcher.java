/*
 * Holds the two pay-method codes compared against the selected pay code; the WeChat code switches
 * the QR dialog's mode.
 */
package com.ixtalor.sdk.ui.payment;

/**
 * 服务端使用的支付方式编码
 */
public class PayResultDispatcher {
    public static final String PAYMENT_METHOD_ALIPAY = "alipay";
    public static final String PAYMENT_METHOD_WECHAT = "wxpay";
}
