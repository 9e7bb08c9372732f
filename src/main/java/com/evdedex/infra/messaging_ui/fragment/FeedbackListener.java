/*
 * Callbacks a nested screen sends to its parent: answers and ratings, title changes, closing and
 * its active state. NoOp lets a child call its listener without null checks.
 */
package com.evdedex.infra.messaging_ui.fragment;

/**
 * What a screen shown over the conversation tells its parent. NoOp serves a parent that does not
 * listen.
 */
public interface FeedbackListener {
    /**
     * Both answers arrive as plain ints; no range is checked here.
     */
    void onFeedbackAnswered(int stars, int yesNoAnswer);

    void onConversationRated(String conversationId, int stars);

    void slideOutNestedFragment();

    void showTitle(boolean show, String title);

    void close();

    void onCaptionPreviewVisibilityChanged(boolean visible, String hint);

    void setActive(boolean active);

    /**
     * Every method is empty, so any call on it has no effect.
     */
    class NoOp implements FeedbackListener {
        @Override
        public void onFeedbackAnswered(int stars, int yesNoAnswer) {
        }

        @Override
        public void onConversationRated(String conversationId, int stars) {
        }

        @Override
        public void slideOutNestedFragment() {
        }

        @Override
        public void showTitle(boolean show, String title) {
        }

        @Override
        public void close() {
        }

        @Override
        public void onCaptionPreviewVisibilityChanged(boolean visible, String hint) {
        }

        @Override
        public void setActive(boolean active) {
        }
    }
}
