package app.model.error;

/**
 * An error the conversation callbacks report.
 */
public class ConversationError {
}
