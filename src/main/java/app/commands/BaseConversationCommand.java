/*
 * Holds the ids, controller and retry flag that conversation-level requests share, all set once in
 * the constructor. It also holds a result callback that stays null until setListener is called.
 * Subclasses read these fields directly in their own execute and callback logic.
 */
package app.commands;

import app.sdk.infra.Request;
import app.sdk.messaging.MessagingController;
import app.sdk.task.TaskCallback;

public abstract class BaseConversationCommand implements Request {

    protected final String brandId, conversationId, dialogId;
    protected final MessagingController context;
    // callback notified with the command's result
    protected TaskCallback callback = null;
    protected boolean retryOnFailure;

    public BaseConversationCommand(MessagingController ctx, String brandId, String conversationId, String dialogId,
                                   boolean retryOnFailure) {
        context = ctx;
        this.brandId = brandId;
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.retryOnFailure = retryOnFailure;
    }

    /**
     * @param listener set the callback
     */
    public void setListener(TaskCallback listener) {
        this.callback = listener;
    }
}
