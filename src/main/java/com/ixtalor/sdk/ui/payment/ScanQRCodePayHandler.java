/*
 * A main-thread Handler that routes ScanQRCodePayDialog's task and timeout message codes to two
 * settable runnables. Any other code, or a runnable not yet set, is ignored. Because the handler
 * is bound to the main looper, both runnables run on the UI thread whichever thread sends the
 * messages.
 */
package com.ixtalor.sdk.ui.payment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 扫码支付的轮询与超时消息
 */
public class ScanQRCodePayHandler extends Handler {
    private Runnable onTaskCallback;
    private Runnable timeoutCallback;

    public ScanQRCodePayHandler() {
        super(Looper.getMainLooper());
    }

    public void setOnTaskCallback(Runnable callback) {
        this.onTaskCallback = callback;
    }

    public void setTimeoutCallback(Runnable callback) {
        this.timeoutCallback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // The message's what field selects the task runnable or the timeout runnable, and any
        // other value selects nothing.
        Runnable callback = msg.what == ScanQRCodePayDialog.ACTION_TASK_WHAT ? onTaskCallback
                : msg.what == ScanQRCodePayDialog.ACTION_TIMEOUT_WHAT ? timeoutCallback : null;
        if (callback != null) {
            callback.run();
        }
    }
}
