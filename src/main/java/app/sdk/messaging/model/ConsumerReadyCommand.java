package app.sdk.messaging.model;

import app.sdk.infra.Request;

/**
 * Runs an action once the brand's consumer is known: at once if it already is, otherwise when the
 * consumer id arrives.
 */
public class ConsumerReadyCommand implements Request {
    private final UserStore users;
    private final String brandId;
    private final Runnable onReady;

    public ConsumerReadyCommand(UserStore users, String brandId, Runnable onReady) {
        this.users = users;
        this.brandId = brandId;
        this.onReady = onReady;
    }

    @Override
    public void execute() {
        users.whenConsumerReady(brandId, onReady);
    }
}
