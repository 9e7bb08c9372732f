/*
 * Runs onComplete once when the brand is reported as synchronized, either right away through the
 * ClockOffsetStore check or later from a connection-update broadcast whose extra is true. The done
 * flag and the synchronized methods make sure onComplete runs at most once, whichever path reaches
 * it first.
 */
package app.ams.connection;

import android.content.Context;
import android.content.Intent;

import sdk.core.infra.BroadcastRegistrar;
import app.sdk.infra.Request;
import app.sdk.infra.log.Logger;
import sdk.chat.messaging.store.ClockOffsetStore;

public class SynchronizedAmsConnectionUpdateCallback implements Request {

    private Runnable onComplete;

    private final ClockOffsetStore connection;
    private BroadcastRegistrar receiver;
    private String brandId;
    private boolean done = false;

    public SynchronizedAmsConnectionUpdateCallback(ClockOffsetStore connection, String brandId, Runnable onComplete) {
        this.connection = connection;
        this.brandId = brandId;
        this.onComplete = onComplete;
    }

    private void registerUpdateReceiver() {
        receiver = new BroadcastRegistrar.Builder()
                .addAction("BROADCAST_AMS_CONNECTION_UPDATE_ACTION")
                .setOnReceive(this::onUpdateBroadcast);
    }

    /**
     * Only a true flag completes; a false update leaves the callback waiting.
     */
    private void onUpdateBroadcast(Context context, Intent intent) {
        Logger.INSTANCE.verbose("SynchronizedAmsConnectionUpdateCallback", "received BROADCAST_AMS_CONNECTION_UPDATE_ACTION - call connection update");
        boolean updated = intent.getBooleanExtra("BROADCAST_AMS_CONNECTION_UPDATE_EXTRA", false);
        if (updated) {
            complete();
        }
    }

    /**
     * Checks done before the store so that a callback already finished is never run again.
     */
    private synchronized void completeIfAlreadyUpdated() {
        if (done || !connection.isSynchronized(brandId)) {
            return;
        }
        complete();
    }

    /**
     * The receiver is unregistered and done is set before onComplete runs, so a broadcast arriving
     * during onComplete returns early.
     */
    private synchronized void complete() {
        if (done) {
            return;
        }
        if (receiver != null) {
            receiver.unregister();
        }
        done = true;

        onComplete.run();
    }

    /**
     * The receiver is built before the synchronized-state check, so a state already reached
     * completes at once through that check.
     */
    @Override
    public void execute() {
        registerUpdateReceiver();
        completeIfAlreadyUpdated();
    }

}
