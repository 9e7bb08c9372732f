package app.conversation.list;

/**
 * A list of loaded messages, as the conversation load callback hands it over.
 */
public class ConversationList {
}
