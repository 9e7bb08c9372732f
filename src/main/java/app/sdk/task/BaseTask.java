/*
 * Base for tasks that report through a TaskListener. taskResults is static, so every task shares
 * one thread-safe map, and clearTaskResults empties it for all of them. setListener returns the
 * task for chaining, and notifyStateChanged does nothing when no listener is set.
 */
package app.sdk.task;

import app.sdk.messaging.TaskResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseTask extends BrandTask {
    protected TaskListener listener;
    protected static Map<BaseTask, TaskResult> taskResults = new ConcurrentHashMap<>();
    public abstract String getTaskName();
    public boolean shouldRetry(){
        return false;
    }

    public  void clearTaskResults(){
        taskResults.clear();
    }

    public TaskListener getListener() {
        return listener;
    }

    public BrandTask setListener(TaskListener listener) {
        this.listener = listener;
        return this;
    }

    public void notifyStateChanged(boolean inProgress) {
        if (listener != null) {
            listener.onStateChanged(inProgress);
        }
    }
}
