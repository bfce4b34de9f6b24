/*
 * Reads the width in pixels from the system display metrics, with no Context needed.
 */
package com.ixtalor.core.util;

import android.content.res.Resources;

public class DisplayHelper {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
