/*
 * Converts pixels to dp or sp using the context's display metrics.
 */
package com.evdedex.infra.utils;

import android.content.Context;

public class DimensionConverter {
    public static final DimensionConverter INSTANCE = new DimensionConverter();

    private DimensionConverter() {
    }

    public float pxToDp(float px, Context context) {
        // With density 2.0, 48 px gives 24 dp; sp divides by scaledDensity, which also follows
        // font scale.
        return px / context.getResources().getDisplayMetrics().density;
    }

    public float pxToSp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
