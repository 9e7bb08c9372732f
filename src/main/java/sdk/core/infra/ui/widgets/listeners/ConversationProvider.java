package sdk.core.infra.ui.widgets.listeners;

/**
 * The brand and target of the conversation on screen.
 */
public interface ConversationProvider {
    String getBrandId();

    String getTargetId();
}
