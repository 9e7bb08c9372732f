package app.messaging.events;

import sdk.core.infra.events.Event;
import sdk.core.infra.events.handlers.EventHandler;
import app.connection.ForwardingListener;

/**
 * An event that carries a message string. accept dispatches it to
 * ForwardingListener.onTaskSuccess, and the handler reads the text through getMessage.
 */
public class TaskSuccessEvent extends Event {

    private String message;
    public TaskSuccessEvent(String message){
        super("TaskSuccessEvent");
        this.message = message;
    }
    @Override
    public void accept(EventHandler eventHandler) {
        ((ForwardingListener) eventHandler).onTaskSuccess(this);
    }

    public String getMessage(){
        return message;
    }
}
