package app.sdk.api.model.state;

/**
 * State of a dialog. Stored by ordinal in the dialogs table.
 */
public enum DialogAction {
    OPEN,
    CLOSE,
    PENDING,
    QUEUED;

    /**
     * Matches the name ignoring case; null or an unknown name gives null.
     */
    public static DialogAction parse(String name) {
        for (DialogAction action : values()) {
            if (action.name().equalsIgnoreCase(name)) {
                return action;
            }
        }
        return null;
    }
}
