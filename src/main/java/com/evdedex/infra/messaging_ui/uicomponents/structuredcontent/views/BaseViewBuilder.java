package com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.views;

import android.view.View;

/**
 * Makes the view of a structured-content element. The callback keeps the state its row shares
 * across the elements' views.
 */
public abstract class BaseViewBuilder {

    public interface Callback {
        void setClicked(boolean isClicked);

        void onToggled(boolean flag);

        void setMaxTime(int maxTimeInSeconds);

        int getMaxTime();
    }

    public abstract View getView();
}
