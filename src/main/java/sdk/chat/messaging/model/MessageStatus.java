/*
 * Groups message status types; the nested Type enum defines only ERROR.
 */
package sdk.chat.messaging.model;

public class MessageStatus {

    public enum Type {
        ERROR
    }
}
