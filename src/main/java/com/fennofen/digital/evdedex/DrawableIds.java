/*
 * Holds drawable resource ids that are read from R once, when the class loads. backIcon and
 * arrowLeftIcon hold the same drawable id.
 */
package com.fennofen.digital.evdedex;

public final class DrawableIds {

    public static final int closedConversationIcon;
    public static final int arrowLeftIcon;
    public static final int backIcon;
    public static final int menuIcon;

    static {
        closedConversationIcon = R.drawable.mepsdk_closed_conversation;
        arrowLeftIcon = R.drawable.mepsdk_ic_arrow_left;
        backIcon = R.drawable.mepsdk_ic_arrow_left;
        menuIcon = R.drawable.mepsdk_ic_menu;
    }
}
