package app.sdk.task;

import android.text.TextUtils;

import app.sdk.api.model.responses.ConversationsResponse;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.RequestManager;
import app.sdk.infra.network.socket.ResponseCallback;
import app.sdk.infra.network.socket.ResponseHandler;
import app.sdk.messaging.ActionType;
import app.sdk.messaging.MessagingController;
import conversation.request.SubscribeExConversationsRequest;

public class SubscribeExConversationsTask extends CallbackTask {

    protected final MessagingController controller;

    public SubscribeExConversationsTask(MessagingController controller) {
        this.controller = controller;
    }

    /**
     * The outcome arrives through callback, which must be set before execute.
     */
    @Override
    public void execute() {
        Logger.Logger.info("SubscribeExConversationsTask", "Running SubscribeExConversation task...");

        String connectionUrl = controller.getConnectionUrl(brandId);
        // Without a connection URL the task returns here and callback is never called.
        if (TextUtils.isEmpty(connectionUrl)) {
            return;
        }

        long lastUpdate = controller.clockOffsetStore.getLastUpdate(brandId);
        long syncTime = controller.clockOffsetStore.getSyncTime(brandId);
        long fromTime = 0;
        // A lastUpdate of 0 means no earlier update, so the subscription starts from 0. Otherwise
        // syncTime is subtracted, e.g. 5000 - 200 = 4800.
        if (lastUpdate != 0) {
            fromTime = lastUpdate - syncTime;
        }
        ResponseHandler<ConversationsResponse, SubscribeExConversationsRequest> request =
                new SubscribeExConversationsRequest(controller.clockOffsetStore, fromTime, brandId
                        , controller.accountsController.getSocketUrl(brandId), connectionUrl);
        request.setCallback(
                new ResponseCallback<ConversationsResponse>() {
                    @Override
                    public void onSuccess(ConversationsResponse response) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure() {
                        // The failure carries only the task name; the cause is not passed on.
                        callback.onFailure(ActionType.SUBSCRIBE, new Exception("SubscribeExConversationsTask"));
                    }
                });
        RequestManager.getInstance().execute(request);
    }
}
