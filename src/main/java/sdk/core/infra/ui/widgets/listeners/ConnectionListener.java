package sdk.core.infra.ui.widgets.listeners;

/**
 * Told when the conversation's socket becomes ready or stops being ready.
 */
public interface ConnectionListener {
    void onConnectionChanged(boolean isConnected);
}
