/*
 * Sets a view's background to a colour that RuntimeConfig looks up by resource id.
 */
package sdk.core.infra.ui.widgets.styling;

import android.view.View;

import app.config.RuntimeConfig;

/**
 * Paints views with configured colours.
 */
public final class BackgroundHandler {

    private BackgroundHandler() {
    }

    public static void applyBackground(View view, int colorResId) {
        view.setBackgroundColor(RuntimeConfig.getColor(colorResId));
    }
}
