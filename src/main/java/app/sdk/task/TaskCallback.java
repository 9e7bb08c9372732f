package app.sdk.task;

import app.sdk.messaging.ActionType;

/**
 * Callback interface which should be implemented by any task that needs to receive a callback after success/failure of a certain task.
 */
public interface TaskCallback {

    /**
     * Indicates when a task has successfully completed.
     */
    void onSuccess();

    /**
     * Indicates when a task has failed with errors.
     * @param actionType was failed
     * @param error for failure
     */
    void onFailure(ActionType actionType, Throwable error);

}
