/*
 * An event named DisconnectEvent. accept casts its handler to ForwardingListener and calls
 * onDisconnect, so any other handler type throws ClassCastException.
 */
package app.messaging.events;

import sdk.core.infra.events.Event;
import sdk.core.infra.events.handlers.EventHandler;
import app.connection.ForwardingListener;

public class DisconnectEvent extends Event{
    public DisconnectEvent(){
        super("DisconnectEvent");
    }
    @Override
    public void accept(EventHandler eventHandler) {
        ((ForwardingListener) eventHandler).onDisconnect(this);
    }
}
