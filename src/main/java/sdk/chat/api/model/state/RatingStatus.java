/*
 * The outcome of a survey, sent by name in a rating update.
 */
package sdk.chat.api.model.state;

public enum RatingStatus {
    FILLED,
    SKIPPED,
    PARTIALLY_FILLED
}
