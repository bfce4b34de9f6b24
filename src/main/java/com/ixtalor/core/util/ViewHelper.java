package com.ixtalor.core.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Wraps a click listener so that a second click within 500 ms of the last accepted one is ignored.
 */
public class ViewHelper {
    private static final long CLICK_INTERVAL = 500;

    /**
     * 防重复点击: 间隔内的第二次点击被丢弃
     */
    public static void setSingleClick(View view, final View.OnClickListener listener) {
        view.setOnClickListener(new View.OnClickListener() {
            // Each wrapped listener keeps its own time, and starting at minus 500 lets the first
            // click through.
            private long lastClickTime = -CLICK_INTERVAL;

            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                // Only accepted clicks move the reference time. Clicks at 1000, 1300 and 1600 ms
                // pass, drop (300 < 500) and pass (600 ≥ 500).
                if (now - lastClickTime < CLICK_INTERVAL) {
                    return;
                }
                lastClickTime = now;
                listener.onClick(v);
            }
        });
    }
}
