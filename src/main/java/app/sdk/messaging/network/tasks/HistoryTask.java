package app.sdk.messaging.network.tasks;

import app.ams.connection.AmsConnection;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.controller.AccountsController;
import sdk.chat.messaging.store.ClockOffsetStore;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.task.BaseTask;

/**
 * Opens the brand's socket, on which the brand's session brings its conversations and their
 * history up to date. The brand's connection listens to the socket and tells this task whether
 * it opened.
 */
public class HistoryTask extends BaseTask {
    private final AccountsController accountsController;
    private final ClockOffsetStore clockOffsetStore;

    public HistoryTask(AccountsController accountsController, ClockOffsetStore clockOffsetStore) {
        this.accountsController = accountsController;
        this.clockOffsetStore = clockOffsetStore;
    }

    @Override
    public String getTaskName() {
        return "HistoryTask";
    }

    @Override
    public void execute() {
        String url = accountsController.getConnectionUrl(brandId);
        AmsConnection connection = clockOffsetStore.getConnection(brandId);
        if (url == null || connection == null) {
            listener.onFailure(FailureType.OPEN_SOCKET, FailureReason.SOCKET,
                    new Exception("No socket address or connection for brand " + brandId));
            return;
        }
        connection.registerSocket().setCallback(listener);
        SocketManager.getInstance().connect(url, accountsController.getHeaders(brandId));
    }
}
