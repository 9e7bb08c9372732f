package com.fennofen.digital.evdedex;

/**
 * String resource ids are read from R once, at class load, in this fixed order.
 */
public final class StringIds {

    public static final int firstStringRes;
    public static final int secondStringRes;
    public static final int thirdStringRes;
    public static final int fourthStringRes;
    public static final int endConversationOption;
    public static final int urgentStateOption;
    public static final int normalStateOption;
    public static final int defaultTitle;


    static {
        firstStringRes = R.string.mepsdk_arrived_on;
        secondStringRes = R.string.mepsdk_consumer;
        thirdStringRes = R.string.mepsdk_offers;
        fourthStringRes = R.string.mepsdk_yesterday;
        endConversationOption = R.string.mepsdk_end_conversation;
        urgentStateOption = R.string.mepsdk_mark_as_normal;
        normalStateOption = R.string.mepsdk_mark_as_urgent;
        defaultTitle = R.string.mepsdk_messaging_title;
    }

}
