package sdk.core.api.model.conversation;

/**
 * The survey a message belongs to: a post-conversation survey runs in a dialog of its own.
 */
public enum SurveyType {
    POST_SURVEY
}
