package sdk.core.infra.ui.widgets.listeners;

import sdk.core.infra.PendingAction;

/**
 * Hears the input's requests: an action that may need a permission first, and a cancel.
 */
public interface EnterMessageListener {
    void onActionRequested(PendingAction action);

    void onCancel();
}
