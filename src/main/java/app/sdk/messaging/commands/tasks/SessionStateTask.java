package app.sdk.messaging.commands.tasks;

import app.ams.connection.Dialog;
import app.sdk.api.model.state.DialogAction;
import app.sdk.infra.Callback;
import app.sdk.messaging.MessagingController;
import app.sdk.messaging.ActionType;
import app.sdk.task.CallbackTask;

import java.util.Collections;

/**
 * Brings the state of the consumer's open dialog into the session: its events after the last
 * sequence stored, which the session missed while it was away. With no open dialog stored there
 * is nothing to bring.
 */
public class SessionStateTask extends CallbackTask {
    private final MessagingController controller;

    public SessionStateTask(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        Dialog dialog = controller.dialogs.getActiveDialog();
        if (dialog == null || dialog.getState() != DialogAction.OPEN) {
            callback.onSuccess();
            return;
        }
        controller.getMessageQuery().queryMessages(dialog.getDialogId(), Collections.emptyList(), true, false,
                new Callback<Dialog, Exception>() {
                    @Override
                    public void onSuccess(Dialog result) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(Exception error) {
                        callback.onFailure(ActionType.QUERY_MESSAGES, error);
                    }
                });
    }
}
