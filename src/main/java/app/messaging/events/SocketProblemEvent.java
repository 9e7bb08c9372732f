/*
 * An event named SocketProblemEvent. accept casts its handler to ForwardingListener and calls
 * onSocketProblem, so any other handler type throws ClassCastException.
 */
package app.messaging.events;

import sdk.core.infra.events.Event;
import sdk.core.infra.events.handlers.EventHandler;
import app.connection.ForwardingListener;

public class SocketProblemEvent extends Event {
    public SocketProblemEvent(){
        super("SocketProblemEvent");
    }
    @Override
    public void accept(EventHandler eventHandler) {
        ((ForwardingListener) eventHandler).onSocketProblem(this);
    }
}
