package app.sdk.messaging;

import app.sdk.infra.log.Logger;

/**
 * Told when a brand's connection has brought its data up to date. Waiters learn it from the
 * connection's update broadcast; this writes it to the log.
 */
public class UpdateNotifier {

    public void notifyUpdated(String brandId) {
        Logger.INSTANCE.debug("UpdateNotifier", "notifyUpdated: brand " + brandId + " is up to date");
    }
}
