package app.sdk.messaging;

/**
 * The result recorded for a task.
 */
public final class TaskResult {
}
