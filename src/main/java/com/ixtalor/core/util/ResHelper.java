package com.ixtalor.core.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResHelper {

    /**
     * Looks the drawable up by name in the context's own package. An unknown name gives id 0, and
     * getDrawable then throws Resources.NotFoundException.
     */
    public static Drawable getDrawable(Context context, String name) {
        return context.getDrawable(context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
    }
}
