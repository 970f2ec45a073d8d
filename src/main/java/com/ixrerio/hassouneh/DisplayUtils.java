/*
 * Static helpers that read screen size from a Context's resources; the class cannot be
 * instantiated.
 */
package com.ixrerio.hassouneh;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * A tablet-size layout: at least 600dp on the screen's shorter side.
     */
    public static boolean isWideLayout(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels as held upright, that is its shorter side.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 x 1920 display gives 1080 whether it is held upright or on its side.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
