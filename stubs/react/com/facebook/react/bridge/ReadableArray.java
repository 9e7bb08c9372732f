// Stand-in for React Native (the host that loads this code; not served here): only what the app calls.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** A JavaScript array handed to native code, over a plain Java list. */
public class ReadableArray {
  final List<Object> values = new ArrayList<>();

  public int size() {
    return values.size();
  }

  public ReadableType getType(int index) {
    return ReadableType.of(values.get(index));
  }

  public boolean getBoolean(int index) {
    return (Boolean) values.get(index);
  }

  public double getDouble(int index) {
    return ((Number) values.get(index)).doubleValue();
  }

  public String getString(int index) {
    return (String) values.get(index);
  }

  public ReadableMap getMap(int index) {
    return (ReadableMap) values.get(index);
  }

  public ReadableArray getArray(int index) {
    return (ReadableArray) values.get(index);
  }

  @Override public String toString() {
    return values.toString();
  }
}
