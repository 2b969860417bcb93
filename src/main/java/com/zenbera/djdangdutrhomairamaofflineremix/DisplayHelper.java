package com.zenbera.djdangdutrhomairamaofflineremix;

import android.content.Context;

/**
 * Screen facts for the track grid.
 */
final class DisplayHelper {

    private DisplayHelper() {
    }

    /** Whether the grid refits its column count to its width (the fit_columns setting). */
    static boolean shouldFitColumns(Context context) {
        return context.getResources().getBoolean(R.bool.fit_columns);
    }

    /** The screen's width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
