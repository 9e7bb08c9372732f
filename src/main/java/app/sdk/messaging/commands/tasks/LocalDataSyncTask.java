package app.sdk.messaging.commands.tasks;

import app.ams.connection.MessagesManager;
import app.sdk.messaging.model.ConversationStore;
import app.sdk.messaging.model.DialogStore;
import app.sdk.messaging.model.UserStore;
import app.sdk.task.CallbackTask;

/**
 * Brings the stored data in line with the new session: a message the last socket left waiting
 * for its reply will get none, so it shows as failed (and can be sent again).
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
        messages.failPendingMessages().setResultCallback(count -> callback.onSuccess()).execute();
    }
}
