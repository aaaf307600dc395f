package com.taldania.wastelibrary.helper;

import android.content.Context;

/**
 * Keeps the display density, so code without a Context can convert dp to pixels. init must run
 * before the first getDP call (App.onCreate does it).
 */
public class DimensionHelper {

    private static float dp;

    public static void init(Context context) {
        dp = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Pixels per dp, e.g. 2.0 on an xhdpi screen.
     */
    public static float getDP() {
        return dp;
    }
}
