package com.fennofen.digital.evdedex;

/**
 * Resource ids are read from R once, at class load.
 */
public final class DrawableIds {

    public static final int primaryIconRes;
    public static final int secondaryIconRes;

    static {
        primaryIconRes = R.drawable.mepsdk_closed_conversation;
        secondaryIconRes = R.drawable.mepsdk_ic_arrow_left;
    }
}
