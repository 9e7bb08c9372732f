/*
 * Subscribes to a dialog's messaging events by building a SubscribeMessagingEventsRequest and
 * sending it through the shared SocketManager. One overload takes the brand, conversation, dialog
 * and start sequence directly and reports to DialogManager. The other first loads the dialog from
 * the dialog store and reports to the caller's callback. Both treat a status up to 201
 * (HTTP_CREATED) as success.
 */
package app.sdk.messaging;

import app.ams.connection.Dialog;
import app.sdk.infra.Callback;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.ResponseCallback;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.model.DialogStore;
import app.sdk.task.DialogManager;
import conversation.request.SubscribeMessagingEventsRequest;
import sdk.chat.api.request.SubscribeMessagingEventsMessage.SubscribeMessagingEventsResponse;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Queries a dialog's messages by subscribing to its messaging events from a sequence on.
 */
public class MessageQuery {
    private static final String TAG = "MessageQuery";

    /**
     * Supplies the accounts whose connection URL the stored-dialog overload sends to.
     */
    private final MessagingController controller;
    private final DialogStore dialogs;

    public MessageQuery(MessagingController controller, DialogStore dialogs) {
        this.controller = controller;
        this.dialogs = dialogs;
    }

    /**
     * The outcome goes out through DialogManager's broadcast for the dialog.
     */
    public void queryMessages(MessagingController context, String brandId, String conversationId, String dialogId,
                              int fromSequence, boolean retryOnFailure) {
        // The address comes from the accounts of the controller passed in as context, not from the
        // controller this query was built with.
        SubscribeMessagingEventsRequest request = new SubscribeMessagingEventsRequest(
                context.accounts.getConnectionUrl(brandId), conversationId, dialogId, fromSequence);
        request.setCallback(new ResponseCallback<SubscribeMessagingEventsResponse>() {
            @Override
            public void onSuccess(SubscribeMessagingEventsResponse response) {
                // A refused subscription was already reported by the response handler.
                if (response.statusCode <= HttpURLConnection.HTTP_CREATED) {
                    // Any status at or below 201 lands here; for example, 200 reports success,
                    // while 403 is left to the response handler.
                    DialogManager.INSTANCE.onSubscribeSucceeded(dialogId);
                }
            }

            @Override
            public void onFailure() {
                // A transport failure has no status, so it is always reported here as a failed
                // subscription.
                DialogManager.INSTANCE.onSubscribeFailed(dialogId);
            }
        });
        SocketManager.getInstance().send(request);
    }

    /**
     * Subscribes to the stored dialog's events after its last server sequence. The callback gets
     * the dialog, or the error.
     */
    public void queryMessages(String dialogId, List<?> eventIds, boolean fromLastSequence, boolean retryOnFailure,
                              Callback<Dialog, Exception> callback) {
        // The lookup is asynchronous and starts only when execute runs. Building and sending the
        // request happen inside its result callback.
        dialogs.getDialogById(dialogId).setResultCallback(dialog -> {
            if (dialog == null) {
                callback.onError(new Exception("No dialog " + dialogId));
                return;
            }
            // When fromLastSequence is false, the start sequence is null rather than a number.
            Integer fromSequence = fromLastSequence ? dialog.getLastServerSequence() : null;
            SubscribeMessagingEventsRequest request = new SubscribeMessagingEventsRequest(
                    controller.accounts.getConnectionUrl(dialog.getBrandId()), dialog.getConversationId(), dialogId, fromSequence);
            request.setCallback(new ResponseCallback<SubscribeMessagingEventsResponse>() {
                @Override
                public void onSuccess(SubscribeMessagingEventsResponse response) {
                    // For example, 201 hands the loaded dialog to the callback, while 400 becomes
                    // an error whose message ends in "refused: 400".
                    if (response.statusCode <= HttpURLConnection.HTTP_CREATED) {
                        callback.onSuccess(dialog);
                    } else {
                        callback.onError(new Exception("Query messages of dialog " + dialogId + " refused: " + response.statusCode));
                    }
                }

                @Override
                public void onFailure() {
                    callback.onError(new Exception("Query messages of dialog " + dialogId + " failed"));
                }
            });
            // Logged before sending, so the entry shows the sequence even if the send fails.
            Logger.INSTANCE.debug(TAG, "queryMessages: dialog " + dialogId + " from sequence " + fromSequence);
            SocketManager.getInstance().send(request);
        }).execute();
    }
}
