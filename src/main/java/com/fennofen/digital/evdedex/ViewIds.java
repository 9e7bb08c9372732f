package com.fennofen.digital.evdedex;

/**
 * View ids of the messaging screen's layout, read from R once, at class load.
 */
public final class ViewIds {

    public static final int toolbarId;
    public static final int containerId;
    public static final int titleId;
    public static final int backButtonId;
    public static final int menuButtonId;

    static {
        toolbarId = R.id.mepsdk_toolbar;
        containerId = R.id.mepsdk_conversation_container;
        titleId = R.id.mepsdk_toolbar_title;
        backButtonId = R.id.mepsdk_back_button;
        menuButtonId = R.id.mepsdk_menu_button;
    }
}
