/*
 * Runs a callback once the SDK reports ready, either right away when execute finds it ready or
 * when a CONNECTION_CONNECTED broadcast arrives. The fields are protected, so subclasses share the
 * done flag and receiver. The synchronized complete method makes sure the callback runs at most
 * once.
 */
package app.ams.connection;

import android.content.Context;
import android.content.Intent;

import sdk.core.infra.BroadcastRegistrar;
import app.sdk.infra.Request;
import app.sdk.infra.SdkStatus;

public class SynchronizedConnectionConnectedCallback implements Request {

    protected BroadcastRegistrar receiver;
    protected boolean done = false;
    protected Runnable callback;

    public SynchronizedConnectionConnectedCallback(Runnable callback) {
        this.callback = callback;
    }


    private void registerReceiver() {
        receiver = new BroadcastRegistrar.Builder()
                .addAction("CONNECTION_CONNECTED")
                .setOnReceive((context, intent) -> onConnectedBroadcast(context, intent));
    }

    /**
     * Completes on any CONNECTION_CONNECTED broadcast without checking SdkStatus again.
     */
    private void onConnectedBroadcast(Context context, Intent intent) {
        complete();
    }

    private synchronized void completeIfConnected() {
        if (done || !SdkStatus.isReady()) {
            return;
        }
        complete();
    }

    private synchronized void complete() {
        if (done) {
            return;
        }
        if (receiver != null) {
            receiver.unregister();
        }
        done = true;
        callback.run();
    }

    /**
     * When the SDK is not ready, the receiver is built and readiness is checked once more, so
     * readiness reached between the two checks still completes.
     */
    @Override
    public void execute() {
        if (SdkStatus.isReady()) {
            complete();
        } else {
            registerReceiver();
            completeIfConnected();
        }
    }
}
