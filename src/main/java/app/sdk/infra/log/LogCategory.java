package app.sdk.infra.log;

/**
 * Area a log line belongs to; printed in front of the message.
 */
public enum LogCategory {
    LOGIN,
    DIALOGS
}
