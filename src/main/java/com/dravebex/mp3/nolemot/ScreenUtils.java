/*
 * Static helpers that read the current resources: the screen size class and the screen's shorter
 * side in pixels.
 */
package com.dravebex.mp3.nolemot;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts for layout decisions.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Returns true if the screen size is large or more.
     */
    static boolean isLargeScreen(Context context) {
        // Masking keeps only the size bits. The size constants rise from small to xlarge, so an
        // xlarge screen also passes.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns the width in pixels of the screen held upright: its shorter side.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For a 1080 by 1920 display this gives 1080 in portrait and in landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
