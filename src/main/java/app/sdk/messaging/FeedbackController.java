package app.sdk.messaging;

import app.sdk.infra.log.Logger;

/**
 * Hears how the satisfaction survey ended when it has no rating to send. The host app has no
 * listener of its own yet, so it is written to the log.
 */
public class FeedbackController {

    public void onFeedbackSkipped() {
        Logger.INSTANCE.info("FeedbackController", "onFeedbackSkipped");
    }
}
