/*
 * An event named ServiceOnEvent. accept casts its handler to ForwardingListener and calls
 * onServiceOn, so any other handler type throws ClassCastException.
 */
package app.messaging.events;

import sdk.core.infra.events.Event;
import sdk.core.infra.events.handlers.EventHandler;
import app.connection.ForwardingListener;

public class ServiceOnEvent extends Event{
    public ServiceOnEvent(){
        super("ServiceOnEvent");
    }
    @Override
    public void accept(EventHandler eventHandler) {
        ((ForwardingListener) eventHandler).onServiceOn(this);
    }
}
