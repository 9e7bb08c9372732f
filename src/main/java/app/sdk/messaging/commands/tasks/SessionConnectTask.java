package app.sdk.messaging.commands.tasks;

import app.sdk.messaging.MessagingController;
import app.sdk.messaging.ActionType;
import app.sdk.task.CallbackTask;

/**
 * Connects the consumer's session on the open socket.
 * This step belongs to the session with a server, which is not built yet: it reports a failure
 * rather than a result it did not get.
 */
public class SessionConnectTask extends CallbackTask {
    private final MessagingController controller;

    public SessionConnectTask(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        callback.onFailure(ActionType.SESSION,
                new UnsupportedOperationException("SessionConnectTask is not available yet (brand " + brandId + ")"));
    }
}
