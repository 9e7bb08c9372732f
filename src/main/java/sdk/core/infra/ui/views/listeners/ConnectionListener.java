package sdk.core.infra.ui.views.listeners;

/**
 * A screen whose submit needs the connection.
 */
public interface ConnectionListener {
    void setSubmitEnabled(boolean enabled);
}
