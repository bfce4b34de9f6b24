/*
 * Keeps one accepted Option in a process-wide singleton. getOption returns null until save
 * succeeds, and a null option goes to the callback's onFailure instead of being stored.
 */
package com.ixtalor.sdk.data.db;

import com.ixtalor.sdk.data.Option;

/**
 * 保存SDK初始化参数
 */
public class OptionManager {
    private static final OptionManager INSTANCE = new OptionManager();
    private Option option;

    public static OptionManager with() {
        return INSTANCE;
    }

    /**
     * 参数未通过检查(null)时回调失败
     */
    public void save(Option option, Option.OnOptionSaveCallback callback) {
        if (option == null) {
            callback.onFailure("初始化参数有误：游戏ID与服务器地址不能为空");
            return;
        }
        this.option = option;
        callback.onSuccess(option);
    }

    public Option getOption() {
        return option;
    }
}
