package com.PrideZo.dirchihaja;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes for ColumnGridLayoutManager.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * The width in pixels that the grid's columns are designed for: the screen's shorter side.
     */
    public static int getBasePanelWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side keeps the base the same in either orientation: 1800x1200 or 1200x1800
        // both give 1200.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * True when the screen is now wider than the base panel width.
     */
    public static boolean shouldAdaptColumns(final Context context) {
        // Never true in portrait, where width is already the shorter side. A square screen also
        // gives false.
        return context.getResources().getDisplayMetrics().widthPixels > getBasePanelWidth(context);
    }
}
