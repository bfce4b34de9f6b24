/*
 * Immutable holder for a server reply's code, message and optional payload. The constructor is
 * private, so instances come only from create, and the two-argument form leaves data null.
 */
package com.ixtalor.sdk.data.api;

/**
 * 服务端返回结果: code为1时表示成功
 */
public class ResultBody<T> {
    private final int code;
    private final String msg;
    private final T data;

    private ResultBody(T data, int code, String msg) {
        this.data = data;
        this.code = code;
        this.msg = msg;
    }

    public static <T> ResultBody<T> create(T data, int code, String msg) {
        return new ResultBody<>(data, code, msg);
    }

    public static <T> ResultBody<T> create(int code, String msg) {
        return new ResultBody<>(null, code, msg);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
