/*
 * Gives eight string resource ids fixed names. The option fields are keyed by the current state:
 * urgentStateOption holds the mark-as-normal string, and normalStateOption holds the
 * mark-as-urgent one.
 */
package com.fennofen.digital.evdedex;

/**
 * String resource ids are read from R once, at class load.
 */
public final class StringIds {

    public static final int arrivedOn;
    public static final int consumer;
    public static final int offers;
    public static final int yesterday;
    public static final int endConversationOption;
    public static final int urgentStateOption;
    public static final int normalStateOption;
    public static final int defaultTitle;


    static {
        arrivedOn = R.string.mepsdk_arrived_on;
        consumer = R.string.mepsdk_consumer;
        offers = R.string.mepsdk_offers;
        yesterday = R.string.mepsdk_yesterday;
        endConversationOption = R.string.mepsdk_end_conversation;
        urgentStateOption = R.string.mepsdk_mark_as_normal;
        normalStateOption = R.string.mepsdk_mark_as_urgent;
        defaultTitle = R.string.mepsdk_messaging_title;
    }

}
