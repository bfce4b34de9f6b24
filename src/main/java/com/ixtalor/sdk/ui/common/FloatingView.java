/*
 * A plain text view styled as an orange button labelled for the menu, with 12dp of padding on
 * every side.
 */
package com.ixtalor.sdk.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 悬浮按钮: 橙底白字的占位按钮
 */
public class FloatingView extends TextView {

    public FloatingView(Context context) {
        super(context);
        // The padding converts dp to pixels by screen density; at density 2.0, for example, 12
        // becomes 24 px.
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setText("菜单");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.parseColor("#FF6A00"));
    }
}
