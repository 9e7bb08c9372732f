/*
 * An event named SecondaryConnectEvent. accept casts its handler to ForwardingListener and calls
 * onSecondaryConnect, so any other handler type throws ClassCastException.
 */
package app.messaging.events;

import sdk.core.infra.events.Event;
import sdk.core.infra.events.handlers.EventHandler;
import app.connection.ForwardingListener;

public class SecondaryConnectEvent extends Event {
    public SecondaryConnectEvent(){
        super("SecondaryConnectEvent");
    }

    @Override
    public void accept(EventHandler eventHandler) {
        ((ForwardingListener) eventHandler).onSecondaryConnect(this);
    }
}
