package com.veldevel.sara;

import android.content.Context;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Reads a resource flag, so the value can differ with the device configuration.
     */
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * The width, in pixels, that the default span count is meant to fill.
     */
    static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
