/*
 * Wraps a handler in a BroadcastReceiver that is registered with LocalBroadcastManager for the
 * actions collected by Builder. build registers it at once. register and unregister track state in
 * a synchronized flag, so repeated calls do nothing.
 */
package sdk.core.infra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sdk.infra.SdkCore;

/**
 * A receiver of the SDK's local broadcasts (LocalBroadcastManager). Building one registers it;
 * register() and unregister() do nothing when already in that state.
 */
public class BroadcastRegistrar {

    public interface BroadcastActionHandler {
        void onBroadcastReceived(Context context, Intent intent);
    }

    private final IntentFilter filter;
    private final BroadcastReceiver receiver;
    private boolean registered;

    /**
     * The receiver is created once and reused, so unregister removes the same instance that
     * register added.
     */
    private BroadcastRegistrar(IntentFilter filter, final BroadcastActionHandler handler) {
        this.filter = filter;
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handler.onBroadcastReceived(context, intent);
            }
        };
    }

    public synchronized void register() {
        if (!registered) {
            // registered is set only after registerReceiver returns, so an exception there leaves
            // the flag false.
            LocalBroadcastManager.getInstance(SdkCore.instance.getApplicationContext()).registerReceiver(receiver, filter);
            registered = true;
        }
    }

    public synchronized void unregister() {
        if (registered) {
            LocalBroadcastManager.getInstance(SdkCore.instance.getApplicationContext()).unregisterReceiver(receiver);
            registered = false;
        }
    }

    public static class Builder {
        private final IntentFilter filter = new IntentFilter();

        public Builder addAction(String action) {
            filter.addAction(action);
            return this;
        }

        public BroadcastRegistrar build(BroadcastActionHandler handler) {
            // The filter is copied, so actions added to the Builder after build do not change this
            // registrar, and one Builder can build several registrars.
            BroadcastRegistrar registrar = new BroadcastRegistrar(new IntentFilter(filter), handler);
            registrar.register();
            return registrar;
        }

        /**
         * Same as build: the handler is wrapped and registered immediately.
         */
        public BroadcastRegistrar setOnReceive(BroadcastActionHandler handler) {
            return build(handler);
        }
    }
}
