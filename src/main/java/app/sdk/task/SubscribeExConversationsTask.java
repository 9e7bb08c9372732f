/*
 * Subscribes the brand to conversation updates over the socket, starting from the last known
 * update time, and maps the response onto its TaskCallback. callback and brandId must be set
 * before execute, since callback is used without a null check.
 */
package app.sdk.task;

import android.text.TextUtils;

import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.SubscribeExConversationsMessage.SubscribeExConversationsResponse;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.ResponseCallback;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.ActionType;
import app.sdk.messaging.MessagingController;
import conversation.request.SubscribeExConversationsRequest;

public class SubscribeExConversationsTask extends CallbackTask {

    protected final MessagingController controller;

    public SubscribeExConversationsTask(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        Logger.INSTANCE.info("SubscribeExConversationsTask", "Running SubscribeExConversation task...");

        String connectionUrl = controller.getConnectionUrl(brandId);
        // Without a connection URL the task fails here, so the session does not wait forever.
        if (TextUtils.isEmpty(connectionUrl)) {
            callback.onFailure(ActionType.SUBSCRIBE, new Exception("SubscribeExConversationsTask: no connection url"));
            return;
        }

        long lastUpdate = controller.clockOffsetStore.getLastUpdate(brandId);
        long syncTime = controller.clockOffsetStore.getSyncTime(brandId);
        // fromTime stays 0 when no update time is stored; otherwise, for example, lastUpdate 5000
        // and syncTime 200 give fromTime 4800.
        long fromTime = 0;
        if (lastUpdate != 0) {
            fromTime = lastUpdate - syncTime;
        }
        BaseRequest<SubscribeExConversationsResponse, SubscribeExConversationsRequest> request =
                new SubscribeExConversationsRequest(controller.clockOffsetStore, fromTime, brandId
                        , controller.accountsController.getSocketUrl(brandId), brandId);
        request.setCallback(
                new ResponseCallback<SubscribeExConversationsResponse>() {
                    @Override
                    public void onSuccess(SubscribeExConversationsResponse response) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure() {
                        // The failure carries only a fixed message, since this socket callback
                        // gives no error details.
                        callback.onFailure(ActionType.SUBSCRIBE, new Exception("SubscribeExConversationsTask"));
                    }
                });
        // The outcome reaches the task callback only through the ResponseCallback set above.
        SocketManager.getInstance().send(request);
    }
}
