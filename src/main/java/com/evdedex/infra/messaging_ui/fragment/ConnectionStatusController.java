/*
 * A text view that follows three connection broadcasts once registered with the screen's
 * callbacks. Socket ready hides the bar or shows it by its extra, start connecting shows
 * Connecting, and a connect error shows Not connected. A tap while not connected shows Connecting
 * at once and asks the callbacks to retry.
 */
package com.evdedex.infra.messaging_ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.screen.conversation.behavior.ChatViewCallbacks;

import sdk.core.infra.BroadcastRegistrar;

/**
 * A bar over the conversation while its socket is not ready: "Connecting…" while the connection
 * works on it, else a "Not connected" that retries when tapped. It hides once the socket is ready.
 */
public class ConnectionStatusController extends AppCompatTextView {
    /**
     * Built once and reused, so repeated register calls never build a second receiver.
     */
    private BroadcastRegistrar receiver;
    private ChatViewCallbacks callbacks;

    public ConnectionStatusController(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Taps before register do nothing, because callbacks is still null.
        setOnClickListener(view -> {
            if (callbacks != null) {
                updateStatus(false, true);
                callbacks.retryConnection();
            }
        });
    }

    public void register(ChatViewCallbacks callbacks) {
        this.callbacks = callbacks;
        if (receiver == null) {
            receiver = new BroadcastRegistrar.Builder()
                    .addAction("BROADCAST_KEY_SOCKET_READY_ACTION")
                    .addAction("BROADCAST_START_CONNECTING")
                    .addAction("BROADCAST_CONNECTING_TO_SERVER_ERROR")
                    .build(this::onBroadcast);
        }
        // Registers on every call; the receiver outlives unregister so it can be registered again.
        receiver.register();
    }

    public void unregister() {
        if (receiver != null) {
            receiver.unregister();
        }
    }

    /**
     * With processing true the bar shows Connecting and is not clickable, so a tap cannot start a
     * second retry mid-attempt. With false it shows Not connected and can be tapped.
     */
    public void updateStatus(boolean socketConnected, boolean processing) {
        if (socketConnected) {
            setVisibility(GONE);
            return;
        }
        setText(processing ? R.string.connecting : R.string.not_connected);
        setClickable(!processing);
        setVisibility(VISIBLE);
    }

    private void onBroadcast(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "BROADCAST_KEY_SOCKET_READY_ACTION":
                // A ready broadcast without its extra counts as not connected and shows Not
                // connected.
                updateStatus(intent.getBooleanExtra("BROADCAST_KEY_SOCKET_READY_EXTRA", false), false);
                break;
            case "BROADCAST_START_CONNECTING":
                updateStatus(false, true);
                break;
            // Only the connect-error action reaches here, since the receiver lists just three
            // actions.
            default:
                updateStatus(false, false);
                break;
        }
    }
}
