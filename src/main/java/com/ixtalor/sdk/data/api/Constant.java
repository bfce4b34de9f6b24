/*
 * Gives per-app names, for example package a.b with suffix ".X" gives "a.b.X".
 */
package com.ixtalor.sdk.data.api;

import android.content.Context;

public class Constant {

    /**
     * 广播动作名: 包名 + 后缀
     */
    public static String getAction(Context context, String suffix) {
        return context.getPackageName() + suffix;
    }
}
