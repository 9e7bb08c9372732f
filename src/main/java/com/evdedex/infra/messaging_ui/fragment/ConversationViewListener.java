package com.evdedex.infra.messaging_ui.fragment;

/**
 * What the conversation screen does for the screens it shows over itself.
 */
public interface ConversationViewListener {
    void slidePanel(boolean slideUpPanel, String isFrom);

    void setSlideAnimation(boolean slideAnimation);

    void setMenuItemsHidden(boolean hideMenuItems, String fragment);

    void closeTopFragment();

    void slideOutFragment();
}
