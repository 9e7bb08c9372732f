package sdk.core.infra.ui.views.style;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import app.config.RuntimeConfig;

/**
 * Applies configured colours to views: a tint to the view's background, or a text colour.
 */
public final class ThemeStyler {

    private ThemeStyler() {
    }

    public static void applyTint(View view, int colorResId) {
        view.setBackgroundTintList(ColorStateList.valueOf(RuntimeConfig.getColor(colorResId)));
    }

    public static void applyTextColor(TextView view, int colorResId) {
        view.setTextColor(RuntimeConfig.getColor(colorResId));
    }
}
