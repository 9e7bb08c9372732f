/*
 * A checked exception that carries only a message text.
 */
package app.messaging.exceptions;

public class MessagingException extends Exception{

    public MessagingException(String message) {
        super(message);
    }
}
