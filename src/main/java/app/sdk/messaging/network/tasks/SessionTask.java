package app.sdk.messaging.network.tasks;

import android.content.Context;
import android.text.TextUtils;

import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.infra.network.socket.SocketRegistry;
import app.sdk.infra.network.socket.SocketState;
import app.sdk.infra.network.socket.listener.SocketEventListener;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.messaging.controller.AccountsController;
import app.sdk.task.BaseTask;

/**
 * Opens the brand's socket (the context is not needed for it). It succeeds when the socket opens and fails when it errs or closes
 * first, or when the brand has no socket address yet.
 */
public class SessionTask extends BaseTask {
    private final AccountsController accountsController;

    public SessionTask(Context context, AccountsController accountsController, String brandId) {
        this.accountsController = accountsController;
        setBrandId(brandId);
    }

    @Override
    public String getTaskName() {
        return "SessionTask";
    }

    @Override
    public void execute() {
        String url = accountsController.getConnectionUrl(brandId);
        if (TextUtils.isEmpty(url)) {
            listener.onFailure(FailureType.OPEN_SOCKET, FailureReason.SOCKET,
                    new Exception("No socket address for brand " + brandId));
            return;
        }
        SocketRegistry.getInstance().register(url, new SocketEventListener() {
            @Override
            public void onStateChanged(SocketState state) {
                SocketRegistry.getInstance().unregister(url, this);
                if (state == SocketState.OPEN) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(FailureType.OPEN_SOCKET, FailureReason.SOCKET, new Exception("Open socket - " + state.name()));
                }
            }

            @Override
            public void onDisconnected(String reason, int code) {
                SocketRegistry.getInstance().unregister(url, this);
                listener.onFailure(FailureType.OPEN_SOCKET, FailureReason.SOCKET,
                        new Exception("Socket closed before it opened: " + code + " " + reason));
            }
        });
        Logger.INSTANCE.debug("SessionTask", "Opening socket for brand " + brandId);
        SocketManager.getInstance().connect(url);
    }
}
