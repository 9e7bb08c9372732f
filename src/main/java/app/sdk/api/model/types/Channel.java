package app.sdk.api.model.types;

/**
 * The channel a dialog runs on.
 */
public class Channel {

    /**
     * Stored by name in the dialogs table ('MESSAGING' for migrated dialogs).
     */
    public enum ChannelType {
        MESSAGING,
        COBROWSE;

        /**
         * Matches the name ignoring case; null or an unknown name gives null.
         */
        public static ChannelType parse(String name) {
            for (ChannelType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }
}
