/*
 * Holds four layout resource ids, copied from R in a static block at class load, so each field
 * keeps the same value for the life of the process.
 */
package com.fennofen.digital.evdedex;

public final class LayoutIds {

    public static final int conversationFeedback;
    public static final int offerItem;
    public static final int activityMessaging;
    public static final int optionItem;


    static {
        conversationFeedback = R.layout.mepsdk_conversation_feedback_layout;
        offerItem = R.layout.mepsdk_offer_item;
        activityMessaging = R.layout.mepsdk_activity_messaging;
        optionItem = R.layout.mepsdk_option_item;
    }
}
