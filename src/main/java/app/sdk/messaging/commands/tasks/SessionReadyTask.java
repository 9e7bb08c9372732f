package app.sdk.messaging.commands.tasks;

import app.sdk.messaging.MessagingController;
import app.sdk.messaging.ActionType;
import app.sdk.task.CallbackTask;

/**
 * Marks the session ready once its steps are done.
 * This step belongs to the session with a server, which is not built yet: it reports a failure
 * rather than a result it did not get.
 */
public class SessionReadyTask extends CallbackTask {
    private final MessagingController controller;

    public SessionReadyTask(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        callback.onFailure(ActionType.SESSION,
                new UnsupportedOperationException("SessionReadyTask is not available yet (brand " + brandId + ")"));
    }
}
