package com.ixtalor.sdk.report;

public interface IReportTaskProvider {

    /**
     * @param type 1 - 登录, 0 - 注销
     */
    void send(int type);
}
