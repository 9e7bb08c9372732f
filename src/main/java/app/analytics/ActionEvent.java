/*
 * Enumerates user-action analytics events, each holding the string key that
 * AnalyticsEvent.getEventKey returns when the constant is the event name.
 */
package app.analytics;

public enum ActionEvent {
    REQUEST_CONVERSATION ("action_request_conversation"),
    START_NEW_CONVERSATION ("action_new_conversation_started"),
    SHOW_PROACTIVE_MESSAGE_IN_CONVERSATION ("action_show_proactive_conversation_message"),
    CLICK_STRUCTURED_CONTENT ("action_click_sc"),
    LOAD_SC_IMAGE_FAILED ("action_load_sc_img_failed");

    private final String actionName;

    /**
     * Each key is set once here and never changes.
     */
    private ActionEvent (String actionName) {
      this.actionName = actionName;  
    }

    public final String getActionName() {
        return this.actionName;
    }
}
