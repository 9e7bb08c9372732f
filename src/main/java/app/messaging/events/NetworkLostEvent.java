/*
 * An event named NetworkLostEvent. accept casts its handler to ForwardingListener and calls
 * onNetworkLost, so any other handler type throws ClassCastException.
 */
package app.messaging.events;

import sdk.core.infra.events.Event;
import sdk.core.infra.events.handlers.EventHandler;
import app.connection.ForwardingListener;

public class NetworkLostEvent extends Event{
    public NetworkLostEvent(){
        super("NetworkLostEvent");
    }
    @Override
    public void accept(EventHandler eventHandler) {
        ((ForwardingListener) eventHandler).onNetworkLost(this);
    }
}
