package app.model;

/**
 * A message as the conversation callbacks hand it over.
 */
public class Message {
}
