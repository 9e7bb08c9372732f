package app.sdk.messaging;

import app.sdk.messaging.model.DialogStore;

/**
 * Answers whether a stored dialog is open or active.
 */
public class DialogTracker {
    private final DialogStore dialogs;

    public DialogTracker(DialogStore dialogs) {
        this.dialogs = dialogs;
    }

    public boolean isOpen(String dialogId) {
        return dialogs.isOpen(dialogId);
    }

    public boolean isActive(String dialogId) {
        return dialogs.isActive(dialogId);
    }
}
