/*
 * Chains tasks into one. execute resets a cursor into the attached list. Each task's success
 * callback records a result and advances the cursor to start the next task, so tasks run in attach
 * order and never overlap. Each task is given the queue's brand and a listener that passes
 * failures up and ends the chain there.
 */
package app.sdk.messaging.network.tasks;

import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.messaging.TaskResult;
import app.sdk.infra.model.errors.FailureDetails;
import app.sdk.task.BaseTask;
import app.sdk.task.TaskListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the tasks attached to it one after the other, with its own brand. It succeeds when the last
 * one does and fails with the first failure. Clearing the task results also empties the queue.
 */
public class QueueTask extends BaseTask {
    /**
     * Tasks in attach order; only clearTaskResults empties it.
     */
    private final List<BaseTask> queue = new ArrayList<>();
    /**
     * Index of the next task to start, reset by each execute.
     */
    private int next;

    @Override
    public String getTaskName() {
        return "QueueTask";
    }

    @Override
    public synchronized void attach(BaseTask task) {
        queue.add(task);
    }

    @Override
    public synchronized void clearTaskResults() {
        super.clearTaskResults();
        queue.clear();
    }

    @Override
    public synchronized void execute() {
        // Starting from 0 lets the same queue run again from its first task.
        next = 0;
        runNext();
    }

    private synchronized void runNext() {
        // With three tasks the cursor goes 0, 1, 2, 3, and at 3 the queue succeeds; an empty queue
        // succeeds at once.
        if (next >= queue.size()) {
            listener.onSuccess();
            return;
        }
        // The cursor moves before the task runs, so a task that succeeds synchronously re-enters
        // runNext (the lock is reentrant) with the right index.
        BaseTask task = queue.get(next++);
        task.setBrandId(brandId);
        task.setListener(new TaskListener() {
            @Override
            public void onSuccess() {
                taskResults.put(task, new TaskResult());
                runNext();
            }

            @Override
            public void onFailure(FailureType failureType, FailureReason reason, Exception e) {
                // No runNext here, so no later task starts after a failure.
                listener.onFailure(failureType, reason, e);
            }

            @Override
            public void onStateChanged(boolean inProgress) {
            }

            @Override
            public void onFailureDetailed(FailureType failureType, FailureReason reason, FailureDetails details, Exception e) {
                listener.onFailureDetailed(failureType, reason, details, e);
            }
        });
        task.execute();
    }
}
