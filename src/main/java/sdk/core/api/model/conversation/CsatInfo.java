package sdk.core.api.model.conversation;

/**
 * Whether a conversation's satisfaction survey was shown.
 */
public class CsatInfo {

    /**
     * Sent by value; -1 means no value.
     */
    public enum ShowStatus {
        NO_VALUE(-1),
        NOT_SHOWN(0),
        SHOWN(1);

        private final int value;

        ShowStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value gives NO_VALUE.
         */
        public static ShowStatus fromValue(int value) {
            for (ShowStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return NO_VALUE;
        }
    }
}
