/*
 * Asks the messaging service to query the messages of one dialog and turns the result into a
 * TaskCallback success or failure. A null callback makes both outcomes silent.
 */
package app.sdk.task;

import app.sdk.infra.Callback;
import app.sdk.messaging.ActionType;
import app.sdk.messaging.MessagingController;
import app.ams.connection.Dialog;
import app.commands.BaseConversationCommand;

import java.util.ArrayList;

public class QueryMessagesTask extends BaseConversationCommand {

    public QueryMessagesTask(MessagingController context, String brandId, String conversationId, String dialogId, boolean retryOnFailure) {
        super(context, brandId, conversationId, dialogId, retryOnFailure);
    }

    @Override
    public void execute() {
        context.messagingService.queryMessages(dialogId, new ArrayList<>(), true, retryOnFailure, new Callback<Dialog, Exception>() {
            @Override
            public void onSuccess(Dialog dialog) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(Exception exception) {
                if (callback != null) {
                    // The original exception is not passed on; callers only see the QUERY_MESSAGES
                    // action with a fixed message.
                    callback.onFailure(ActionType.QUERY_MESSAGES, new Exception("unexpected QueryMessages"));
                }
            }
        });
    }
}
