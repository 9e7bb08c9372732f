/*
 * An entity kind for chat; the only kind defined is CONVERSATION.
 */
package sdk.chat.infra.model;

public enum ChatEntityType {
    CONVERSATION
}
