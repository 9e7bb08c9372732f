package app.sdk.api.model.types;

/**
 * A participant of a conversation or dialog.
 */
public class Participant {

    /**
     * Stored by ordinal in the users table.
     */
    public enum ParticipantType {
        AGENT,
        CONSUMER
    }
}
