package app.sdk.messaging.commands.tasks;

import app.sdk.messaging.MessagingController;
import app.sdk.messaging.ActionType;
import app.sdk.task.CallbackTask;

/**
 * Gets the state of the consumer's conversations for the session.
 * This step belongs to the session with a server, which is not built yet: it reports a failure
 * rather than a result it did not get.
 */
public class SessionStateTask extends CallbackTask {
    private final MessagingController controller;

    public SessionStateTask(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        callback.onFailure(ActionType.SESSION,
                new UnsupportedOperationException("SessionStateTask is not available yet (brand " + brandId + ")"));
    }
}
