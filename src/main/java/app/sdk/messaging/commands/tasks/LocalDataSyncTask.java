package app.sdk.messaging.commands.tasks;

import app.ams.connection.MessagesManager;
import app.sdk.messaging.model.ConversationStore;
import app.sdk.messaging.model.DialogStore;
import app.sdk.messaging.model.UserStore;
import app.sdk.messaging.ActionType;
import app.sdk.task.CallbackTask;

/**
 * Brings the stored messages, conversations, dialogs and users in line with the session.
 * This step belongs to the session with a server, which is not built yet: it reports a failure
 * rather than a result it did not get.
 */
public class LocalDataSyncTask extends CallbackTask {
    private final MessagesManager messages;
    private final ConversationStore conversations;
    private final DialogStore dialogs;
    private final UserStore users;

    public LocalDataSyncTask(MessagesManager messages, ConversationStore conversations, DialogStore dialogs, UserStore users) {
        this.messages = messages;
        this.conversations = conversations;
        this.dialogs = dialogs;
        this.users = users;
    }

    @Override
    public void execute() {
        callback.onFailure(ActionType.SESSION,
                new UnsupportedOperationException("LocalDataSyncTask is not available yet (brand " + brandId + ")"));
    }
}
