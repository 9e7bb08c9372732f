/*
 * Waits until a brand is authenticated, then calls back exactly once with success or with an
 * error. It succeeds at once if the brand's connection entry is ready and BrandRegistry reports it
 * as authenticated. Otherwise it registers for three broadcasts, where auth completion succeeds,
 * and a connect error or token expiry fails with a reason, and then checks again. succeed and fail
 * share the synchronized done flag, so the first outcome wins and later broadcasts are ignored.
 */
package app.ams.connection;

import android.content.Context;
import android.content.Intent;

import app.sdk.infra.BrandRegistry;
import sdk.core.infra.BroadcastRegistrar;
import app.sdk.infra.Callback;
import app.sdk.infra.Request;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import app.sdk.messaging.controller.AccountsController;

public class SynchronizedAuthenticationCompletedCallback implements Request {

    private Callback<Void, Exception> callback;

    private final AccountsController connectionManager;
    private BroadcastRegistrar receiver;
    private String brandId;
    private boolean done = false;

    public SynchronizedAuthenticationCompletedCallback(AccountsController connectionManager, String brandId, Callback<Void, Exception> callback) {
        this.connectionManager = connectionManager;
        this.brandId = brandId;
        this.callback = callback;
    }

    /**
     * Returns true only when authentication is already complete on entry. If the second check
     * after registering succeeds, the callback still gets success but the return value is false.
     */
    public boolean tryAuthenticate() {
        if (isAuthenticated()) {
            succeed();
            return true;
        }
        registerReceiver();
        succeedIfAuthenticated();
        return false;
    }

    @Override
    public void execute() {
        tryAuthenticate();
    }

    /**
     * All three conditions must hold; a missing entry counts as not authenticated.
     */
    private boolean isAuthenticated() {
        ConnectionEntry entry = connectionManager.getConnectionEntry(brandId);
        return entry != null &&
               entry.isReady() &&
               BrandRegistry.getInstance().isAuthenticated(brandId);
    }

    /**
     * The receiver is built only once and reused on later calls. A registration failure is logged
     * and swallowed, and the caller's follow-up check still runs.
     */
    private void registerReceiver() {

        try {

            if (receiver == null) {
                receiver = new BroadcastRegistrar.Builder()
                        .addAction("BROADCAST_KEY_AUTH_COMPLETED_ACTION")
                        .addAction("BROADCAST_CONNECTING_TO_SERVER_ERROR")
                        .addAction("BROADCAST_AMS_TOKEN_EXPIRED")
                        .setOnReceive((context, intent) -> onBroadcast(context, intent));
            }

            receiver.register();

        } catch (Exception e) {
            Logger.INSTANCE.error("SynchronizedAuthenticationCompletedCallback", ErrorCode.ERR_000000D3, "registerToConnectionStateChanges: Failed to register", e);
        }
    }

    /**
     * An auth-completed broadcast succeeds without checking isAuthenticated again. Each failure
     * action becomes a fixed reason appended to "Unable to make request. ".
     */
    private void onBroadcast(Context context, Intent intent) {
        if ("BROADCAST_KEY_AUTH_COMPLETED_ACTION".equals(intent.getAction())) {
            succeed();
        } else if ("BROADCAST_CONNECTING_TO_SERVER_ERROR".equals(intent.getAction())) {
            fail("Error: Failed to connect to the server");
        } else if ("BROADCAST_AMS_TOKEN_EXPIRED".equals(intent.getAction())) {
            fail("Error: Token expired, refresh the token and try again");
        }
    }

    private synchronized void succeedIfAuthenticated() {
        if (done || !isAuthenticated()) {
            return;
        }
        succeed();
    }

    /**
     * The receiver is unregistered and done is set before the callback, so no later broadcast can
     * produce a second result.
     */
    private synchronized void succeed() {
        if (done) {
            return;
        }
        if (receiver != null) {
            receiver.unregister();
        }
        done = true;
        callback.onSuccess(null);
    }

    private synchronized void fail(String reason) {
        if (done) {
            return;
        }
        if (receiver != null) {
            receiver.unregister();
        }
        done = true;

        callback.onError(new Exception("Unable to make request. " + reason));
    }
}
