/*
 * Checks that the brand has a connection url, then sends a ClockRequest that carries the
 * controller's clock offset store. The request's callback turns any response into plain success,
 * and a failed request into a SESSION failure.
 */
package app.sdk.messaging.commands.tasks;

import android.text.TextUtils;

import app.sdk.infra.network.socket.ResponseCallback;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.ActionType;
import app.sdk.messaging.MessagingController;
import app.sdk.task.CallbackTask;
import messaging.clock.ClockRequest;
import sdk.chat.api.request.ClockProtocol;

/**
 * Sets the session up: asks the server for its clock, so the brand's clock difference is known
 * before the other session steps.
 */
public class SessionSetupTask extends CallbackTask {
    private final MessagingController controller;

    public SessionSetupTask(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        String connectionUrl = controller.getConnectionUrl(brandId);
        // isEmpty covers both null and "". With no url, nothing is sent and the task fails at
        // once.
        if (TextUtils.isEmpty(connectionUrl)) {
            callback.onFailure(ActionType.SESSION, new Exception("SessionSetupTask: no connection url for brand " + brandId));
            return;
        }
        // The response value is never read below. Only its arrival counts as success.
        ClockRequest request = new ClockRequest(controller.clockOffsetStore, connectionUrl, brandId);
        request.setCallback(new ResponseCallback<ClockProtocol.ClockResponse>() {
            @Override
            public void onSuccess(ClockProtocol.ClockResponse response) {
                callback.onSuccess();
            }

            @Override
            public void onFailure() {
                callback.onFailure(ActionType.SESSION, new Exception("SessionSetupTask: clock request failed"));
            }
        });
        SocketManager.getInstance().send(request);
    }
}
