package com.ixtalor.core.window;

/**
 * 悬浮窗: 显示/隐藏 与 当前是否显示.
 */
public interface IFloatWindowProvider {

    IFloatWindowProvider create();

    void setVisible(boolean visible);

    boolean isShowing();
}
