/*
 * An event that carries a message string. accept dispatches it to
 * ForwardingListener.onSecondaryTaskSuccess, and the handler reads the text through getMessage.
 */
package app.messaging.events;

import sdk.core.infra.events.Event;
import sdk.core.infra.events.handlers.EventHandler;
import app.connection.ForwardingListener;

public class SecondaryTaskSuccessEvent extends Event {

    private String message;
    public SecondaryTaskSuccessEvent(String message){
        super("SecondaryTaskSuccessEvent");
        this.message = message;
    }
    @Override
    public void accept(EventHandler eventHandler) {
        ((ForwardingListener) eventHandler).onSecondaryTaskSuccess(this);
    }

    public String getMessage(){
        return message;
    }
}
