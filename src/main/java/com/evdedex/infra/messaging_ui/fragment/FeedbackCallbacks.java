package com.evdedex.infra.messaging_ui.fragment;

/**
 * How the satisfaction survey closes: skipped, or done.
 */
public interface FeedbackCallbacks {
    void skipFeedback();

    void closeFeedback();
}
