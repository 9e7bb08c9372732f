package app.sdk.api.model.dialogs;

/**
 * Customer satisfaction survey state of a dialog.
 */
public class Csat {

    /**
     * Stored by value in the csat_status column, where -1 means no value.
     */
    public enum CsatStatus {
        NO_VALUE(-1);

        private final int value;

        CsatStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value gives NO_VALUE.
         */
        public static CsatStatus fromValue(int value) {
            for (CsatStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return NO_VALUE;
        }
    }
}
