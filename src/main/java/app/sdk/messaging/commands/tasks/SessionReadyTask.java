package app.sdk.messaging.commands.tasks;

import app.ams.connection.AmsConnection;
import app.sdk.messaging.MessagingController;
import app.sdk.messaging.ActionType;
import app.sdk.task.CallbackTask;

/**
 * Marks the brand's connection up to date once the session's steps are done: the next session
 * subscribes from now on (its last update time), and the update is announced.
 */
public class SessionReadyTask extends CallbackTask {
    private final MessagingController controller;

    public SessionReadyTask(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        AmsConnection connection = controller.connections.getConnection(brandId);
        if (connection == null) {
            callback.onFailure(ActionType.SESSION, new Exception("SessionReadyTask: brand " + brandId + " has no connection"));
            return;
        }
        connection.saveLastUpdateTime(System.currentTimeMillis());
        connection.setUpdated(true);
        callback.onSuccess();
    }
}
