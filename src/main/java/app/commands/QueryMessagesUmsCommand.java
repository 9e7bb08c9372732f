/*
 * Asks the message-query service for one dialog's messages, starting at a sequence number. It
 * learns the outcome from a broadcast whose action is a prefix plus the dialog id. setListener
 * must come before execute so the receiver is registered before the result broadcast can arrive.
 * The first matching broadcast unregisters the receiver and becomes one success or failure call on
 * the listener.
 */
package app.commands;

import android.content.Context;
import android.content.Intent;

import sdk.core.infra.BroadcastRegistrar;
import app.sdk.infra.log.Logger;
import app.sdk.messaging.MessagingController;
import app.sdk.messaging.ActionType;
import app.sdk.task.DialogManager;
import app.sdk.task.TaskCallback;

public class QueryMessagesUmsCommand extends BaseConversationCommand {

    private int sequenceNumber;
    private BroadcastRegistrar eventReceiver;

    public QueryMessagesUmsCommand(MessagingController ctx, String brandId, String conversationId, String dialogId,
                                   int sequenceNumber, boolean retry) {
        super(ctx, brandId, conversationId, dialogId, retry);
        this.sequenceNumber = sequenceNumber;
    }

    private void onBroadcastReceived(Context context, Intent intent) {
        eventReceiver.unregister();

        Logger.INSTANCE.debug("QueryMessagesUMSCommand", "Got Message Event notification for dialog id: " + dialogId + " conversation ID: " + conversationId + ". Sending callback finished successfully");

        DialogManager.BroadcastKeys keys = DialogManager.BROADCAST_KEYS;

        // A missing success flag counts as failure, and the error text of the reported exception
        // comes from the broadcast's error extra.
        boolean isSuccess = intent.getBooleanExtra(keys.getSuccessKey(), false);

        if (isSuccess) {
            callback.onSuccess();
        } else {
            Exception ex = new Exception(intent.getStringExtra(keys.getErrorKey()));
            callback.onFailure(ActionType.QUERY_MESSAGES, ex);
        }
    }

    @Override
    public void setListener(TaskCallback listener) {
        super.setListener(listener);

        // The receiver is built only once and then reused, so a second setListener registers the
        // same receiver again, now paired with the new callback.
        if (eventReceiver == null) {
            eventReceiver = new BroadcastRegistrar.Builder()
                    .addAction(DialogManager.BROADCAST_KEYS.getActionPrefix() + dialogId)
                    .build((context, intent) -> onBroadcastReceived(context, intent));
        }

        eventReceiver.register();
    }

    @Override
    public void execute() {
        Logger.INSTANCE.debug("QueryMessagesUMSCommand", "Sending query messages from sequence " + sequenceNumber);

        context.getMessageQuery()
                .queryMessages(context, brandId, conversationId, dialogId, sequenceNumber, retryOnFailure);
    }
}
