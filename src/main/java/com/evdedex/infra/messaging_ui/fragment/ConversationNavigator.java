package com.evdedex.infra.messaging_ui.fragment;

/**
 * The host activity's part in the conversation screen's navigation: its menu, panels and the
 * satisfaction survey shown over the conversation. NoOp serves a host that takes no part.
 */
public interface ConversationNavigator {
    void setFeedbackShown(boolean shown, FeedbackFragment fragment);

    void slidePanel(boolean slideUpPanel, String isFrom);

    void setSlideAnimation(boolean slideAnimation);

    void setMenuItemsHidden(boolean hideMenuItems, String fragment);

    void onFeedbackSubmitted(FeedbackFragment fragment);

    class NoOp implements ConversationNavigator {
        @Override
        public void setFeedbackShown(boolean shown, FeedbackFragment fragment) {
        }

        @Override
        public void slidePanel(boolean slideUpPanel, String isFrom) {
        }

        @Override
        public void setSlideAnimation(boolean slideAnimation) {
        }

        @Override
        public void setMenuItemsHidden(boolean hideMenuItems, String fragment) {
        }

        @Override
        public void onFeedbackSubmitted(FeedbackFragment fragment) {
        }
    }
}
