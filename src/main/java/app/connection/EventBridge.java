/*
 * Turns task callbacks into events dispatched on an EventHub, each event carrying the tag of the
 * task this bridge was created for.
 */
package app.connection;

import sdk.core.infra.events.Event;
import sdk.core.infra.events.handlers.EventHandler;
import app.sdk.infra.events.handlers.EventHub;
import app.sdk.infra.model.errors.FailureDetails;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.messaging.events.SecondaryTaskSuccessEvent;
import app.messaging.events.TaskFailedEvent;
import app.messaging.events.TaskSuccessEvent;
import app.sdk.task.TaskListener;

class EventBridge implements TaskListener {
    private EventHub<EventHandler> listener;
    /**
     * Starts false, so successes before any onStateChanged(true) dispatch TaskSuccessEvent, and
     * later ones dispatch SecondaryTaskSuccessEvent.
     */
    private boolean connected = false;
    protected String tag;

    public EventBridge(EventHub<EventHandler> listener, String classSimpleName) {
        this.listener = listener;
        this.tag = classSimpleName;
    }

    @Override
    public void onSuccess() {
        Event evt = connected ? new SecondaryTaskSuccessEvent(tag) : new TaskSuccessEvent(tag);
        listener.dispatch(evt);
    }

    @Override
    public void onFailure(FailureType task, FailureReason errorType, Exception e) {
        // Failures ignore the connected flag; the detailed variant adds its FailureDetails to the
        // same event type.
        Event evt = new TaskFailedEvent(tag, task, errorType, e);
        listener.dispatch(evt);
    }

    @Override
    public void onStateChanged(boolean state) {
        // The last reported state wins; false switches successes back to TaskSuccessEvent.
        connected = state;
    }

    @Override
    public void onFailureDetailed(FailureType task, FailureReason errorType, FailureDetails connection, Exception e) {
        Event evt = new TaskFailedEvent(tag, task, errorType, connection, e);
        listener.dispatch(evt);
    }
}
