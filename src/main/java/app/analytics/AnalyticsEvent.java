/*
 * Pairs an event name (an SdkFunction, an ActionEvent or any other object) with a varargs array of
 * EventProperty values, and derives a string key and an error message from them.
 */
package app.analytics;

import java.util.Objects;

public final class AnalyticsEvent {

  private final Object eventName;
  private final EventProperty[] eventProperties;
  private String errorMessage = "";

  public AnalyticsEvent(Object eventName, EventProperty... eventProperty) {
    this.eventName = eventName;
    this.eventProperties = eventProperty;
  }

  /**
   * Every property is scanned, and each non-empty String value named "error" overwrites the field,
   * so the last match wins; with no match, the previously stored message (initially empty) is
   * returned.
   */
  public final String getErrorMessage() {
      for (EventProperty eventProperty : eventProperties) {
          if (Objects.equals(eventProperty.getPropertyName(), "error")
                  && eventProperty.getPropertyValue() instanceof String
                  && !eventProperty.getPropertyValue().toString().isEmpty()) {
                  errorMessage = eventProperty.getPropertyValue().toString();
          }
      }
      return errorMessage;
  }

  public final Object getEventName() {
    return this.eventName;
  }
    
  /**
   * A name of any other type yields an empty key.
   */
  public final String getEventKey() {
    String eventKey = "";
    if (eventName instanceof SdkFunction) {
      eventKey = ((SdkFunction) eventName).getFunctionName();
    } else if (eventName instanceof ActionEvent) {
      eventKey = ((ActionEvent) eventName).getActionName();
    }
    
    return eventKey;
  }

  public final EventProperty[] getEventProperties() {
      return this.eventProperties;
  }
}
