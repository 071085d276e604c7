/*
 * Two stateless helpers reading the current resources' configuration and display metrics.
 */
package com.lanteren.jordandev;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DisplayUtils {
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * @return the screen's width in portrait orientation: the shorter side of the display
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: 1080 by 1920 in portrait and 1920 by 1080 in landscape both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
