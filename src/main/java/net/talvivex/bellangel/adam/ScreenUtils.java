/*
 * Helpers that measure the screen for layout decisions: whether the configured size class is
 * large, and the screen's shorter side in pixels.
 */
package net.talvivex.bellangel.adam;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen measures for layout decisions.
 */
public class ScreenUtils {

    /** The configuration's screen size class is LARGE or bigger. */
    public static boolean isLargeScreen(Context context) {
        // Masking keeps only the size bits, because screenLayout also packs other layout flags
        // into the same int.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels in portrait: the smaller of its width and height. */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Orientation does not change the result: 1080x1920 and 1920x1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
