package com.fennofen.digital.evdedex;

/**
 * Resource ids are read from R once, at class load.
 */
public final class DrawableIds {

    public static final int primaryIconRes;
    public static final int secondaryIconRes;
    public static final int backIcon;
    public static final int menuIcon;

    static {
        primaryIconRes = R.drawable.mepsdk_closed_conversation;
        secondaryIconRes = R.drawable.mepsdk_ic_arrow_left;
        backIcon = R.drawable.mepsdk_ic_arrow_left;
        menuIcon = R.drawable.mepsdk_ic_menu;
    }
}
