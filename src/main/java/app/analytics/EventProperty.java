/*
 * A name and value pair for analytics events, compared by value on both fields; either field may
 * be null.
 */
package app.analytics;

import java.util.Objects;

public final class EventProperty {
  private final String propertyName;
  private final Object propertyValue;

  public EventProperty(String propertyName, Object propertyValue) {
    this.propertyName = propertyName;
    this.propertyValue = propertyValue;
  }

  public final String getPropertyName() {
    return this.propertyName;
  }

  public final Object getPropertyValue() {
    return this.propertyValue;
  }

  @Override
  public boolean equals(Object o) {
    // An identical reference is equal; otherwise the other object must be an EventProperty with an
    // equal name and value, where null matches null.
    if (this != o) {
      if (o instanceof EventProperty) {
        EventProperty other = (EventProperty) o;
        if (Objects.equals(propertyName, other.propertyName)
                && Objects.equals(propertyValue, other.propertyValue)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // The name hash is multiplied by 31 and the value hash is added, with null counting as 0; when
    // both are null the result is 0.
    int result = (propertyName != null ? propertyName.hashCode() : 0) * 31;
    return result + (propertyValue != null ? propertyValue.hashCode() : 0);
  }

  @Override
  public String toString() {
    return "EventProperty(propertyName=" + propertyName + ", propertyValue=" + propertyValue + ")";
  }
}
