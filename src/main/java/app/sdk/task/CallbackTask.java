package app.sdk.task;

/**
 * Provides API which set up a callback from a task after completion so that other tasks in the flow can be called after task completion.
 * The onSuccess/onFailure will indicate when a callback task has been completed.
 */
public abstract class CallbackTask extends BrandTask {
    /**
     * SubscribeExConversationsTask and UpdateConversationFieldTask call this without a null check,
     * so set it before execute.
     */
    protected TaskCallback callback;

    public void setCallback(TaskCallback callback){
        this.callback = callback;
    }
}
