package app.sdk.api.model.dialogs;

/**
 * Type of a dialog. Stored by name in the dialogs table ('MAIN' for migrated dialogs).
 */
public enum DialogType {
    MAIN,
    POST_SURVEY;

    /**
     * Matches the name ignoring case; null or an unknown name gives null.
     */
    public static DialogType parse(String name) {
        for (DialogType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
