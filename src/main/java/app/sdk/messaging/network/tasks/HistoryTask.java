package app.sdk.messaging.network.tasks;

import app.ams.connection.AmsConnection;
import app.ams.connection.AmsConnectionAnalytics;
import app.auth.AuthParams;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.controller.AccountsController;
import sdk.chat.messaging.store.ClockOffsetStore;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.task.BaseTask;

import java.util.Collections;

/**
 * Opens the brand's socket (with the certificate pins of its authentication parameters), on
 * which the brand's session brings its conversations and their history up to date. The brand's connection listens to the socket and tells this task whether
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
        AuthParams authParams = accountsController.getAuthParams(brandId);
        AmsConnectionAnalytics.startOpenSocketTask();
        connection.registerSocket().setCallback(listener);
        SocketManager.getInstance().connect(url, accountsController.getHeaders(brandId),
                authParams != null ? authParams.getCertificatePins() : Collections.<String>emptyList());
    }
}
