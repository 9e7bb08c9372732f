/*
 * Serves as the list's scroll indicator through plain visibility: the list shows and hides it, and
 * a tap hides it before running the scroll action.
 */
package com.evdedex.infra.messaging_ui.uicomponents;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A label over the list's bottom edge, shown while newer messages wait below.
 */
public class ScrollDownIndicator extends AppCompatTextView implements ScrollIndicator {

    public ScrollDownIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public void setOnScrollDown(Runnable action) {
        setOnClickListener(view -> {
            // Hidden before the action runs, so a tap always removes the label.
            hide();
            action.run();
        });
    }
}
