/*
 * Runs the session start-up tasks one at a time, starting each only after the previous one reports
 * success, and finally reports success to the caller's callback. The queue is filled once in the
 * constructor and drained by execute and runNextCommand calling each other through the task
 * callbacks. The queue is the command's only progress state, so once it is empty the command
 * cannot be restarted.
 */
package app.commands;

import app.sdk.infra.Callback;
import app.sdk.infra.Request;
import app.sdk.infra.SdkStatus;
import app.sdk.infra.log.Logger;
import app.sdk.messaging.MessagingController;
import app.sdk.messaging.ActionType;
import app.sdk.task.CallbackTask;
import app.sdk.messaging.commands.tasks.LocalDataSyncTask;
import app.sdk.messaging.commands.tasks.SessionConnectTask;
import app.sdk.messaging.commands.tasks.SessionReadyTask;
import app.sdk.messaging.commands.tasks.SessionSetupTask;
import app.sdk.messaging.commands.tasks.SessionStateTask;
import app.sdk.task.SubscribeExConversationsTask;
import app.sdk.task.TaskCallback;
import app.sdk.task.UpdateConversationFieldTask;

import com.evdedex.infra.utils.SdkThread;

import java.util.LinkedList;

public class InitAmsSessionCommand implements Request {
    protected final MessagingController context;
    protected LinkedList<CallbackTask> commandQueue = new LinkedList<>();
    protected String brandId;
    protected Callback<Object, Throwable> callback;

    public InitAmsSessionCommand(MessagingController ctx, String brandId, Callback<Object, Throwable> callback) {
        this.context = ctx;
        this.brandId = brandId;
        this.callback = callback;
        buildCommandQueue();
    }

    private void runNextCommand() {
        // Removing the head both picks the task and advances the chain. The success callback
        // re-enters execute, which either posts the next task or, when the queue is empty, reports
        // success.
        CallbackTask command = commandQueue.removeFirst();
        command.setBrandId(brandId);
        command.setCallback(new TaskCallback() {
            @Override
            public void onSuccess() {
                execute();
            }

            @Override
            public void onFailure(ActionType task, Throwable exception) {
                Logger.INSTANCE.debug("InitAmsSessionCommand", task.name() + " failed");
                // A failure goes to the caller's callback and no further task is started, so the
                // remaining queued tasks stay unexecuted.
                callback.onError(exception);
            }
        });
        command.execute();
    }

    /**
     * Builds the queue of tasks run by this command.
     */
    protected void buildCommandQueue() {
        // Seven tasks run in fixed order, from setup through connect and local sync to ready. This
        // method runs from the constructor, so an override runs before the subclass's own
        // constructor body.
        commandQueue.add(new SessionSetupTask(context));
        commandQueue.add(new UpdateConversationFieldTask(context));
        commandQueue.add(new SessionConnectTask(context));
        commandQueue.add(new LocalDataSyncTask(context.messages, context.conversations,
                context.dialogs, context.users));
        commandQueue.add(new SessionStateTask(context));
        commandQueue.add(new SubscribeExConversationsTask(context));
        commandQueue.add(new SessionReadyTask(context));
    }

    /**
     * Runs the next queued task, or reports success when the queue is empty
     */
    @Override
    public void execute() {
        if (commandQueue.size() != 0) {
            // Take the next task from the command queue
            if (SdkStatus.isReady()) {
                SdkThread.post(() -> runNextCommand());
            }
        } else {
            callback.onSuccess(null);
        }
    }
}
