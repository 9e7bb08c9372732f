/*
 * Registers a callback with the system ConnectivityManager when constructed. Each time the default
 * network becomes available or is lost, the given store hears networkAvailable or networkLost. The
 * object keeps no fields; the registered callback holds the store.
 */
package app.sdk.messaging.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import sdk.chat.messaging.store.ClockOffsetStore;

/**
 * The device's network: the brands' connections hear when the default network comes and goes.
 */
public class NetworkState {

    public NetworkState(Context context, ClockOffsetStore connections) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                connections.networkAvailable();
            }

            @Override
            public void onLost(Network network) {
                connections.networkLost();
            }
        });
    }
}
