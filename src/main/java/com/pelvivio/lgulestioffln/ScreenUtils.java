package com.pelvivio.lgulestioffln;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen orientation and size.
 */
final class ScreenUtils {

    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * @return the screen's width as a phone states it, the shorter side of the display, in pixels
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Taking the minimum gives the same value in both orientations, for example 1080 for a
        // 1080 by 1920 display.
        return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }
}
