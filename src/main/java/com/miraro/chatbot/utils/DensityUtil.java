/*
 * Reads screen facts from the context's resources and converts dp to pixels. Each method looks the
 * values up again on every call, so a change of orientation or display shows up on the next call.
 */
package com.miraro.chatbot.utils;

import android.content.Context;
import android.content.res.Configuration;

public class DensityUtil {
    /** 屏幕高度(px). */
    public static int getWindowsHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** 当前是否横屏. */
    public static boolean isLandscapeScreenChange(Context context) {
        // Only an exact landscape match gives true, so portrait and undefined orientations both
        // give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values, for
        // example 3dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
