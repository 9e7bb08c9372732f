package sdk.core.messaging.model;

import sdk.core.api.model.conversation.SurveyType;

/**
 * A stored message as the screens look it up: its event id and, for a message of a survey, the
 * survey's type.
 */
public class MessageItem {
    private final String id;
    private final SurveyType surveyType;

    public MessageItem(String id, SurveyType surveyType) {
        this.id = id;
        this.surveyType = surveyType;
    }

    public String getId() {
        return id;
    }

    public SurveyType getSurveyType() {
        return surveyType;
    }
}
