/*
 * A chat's state, either ACTIVE or COMPOSING, with no other values.
 */
package sdk.chat.infra.model.chat;

public enum ChatState {
    ACTIVE,
    COMPOSING
}
