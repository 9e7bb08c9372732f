// Stand-in for React Native (the host that loads this code; not served here): only what the app calls.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A JavaScript object handed to native code, over a plain Java map. */
public class ReadableMap {
  final Map<String, Object> values = new LinkedHashMap<>();

  public boolean hasKey(String name) {
    return values.containsKey(name);
  }

  public boolean isNull(String name) {
    return values.get(name) == null;
  }

  public boolean getBoolean(String name) {
    return (Boolean) values.get(name);
  }

  public double getDouble(String name) {
    return ((Number) values.get(name)).doubleValue();
  }

  public String getString(String name) {
    return (String) values.get(name);
  }

  public ReadableMap getMap(String name) {
    return (ReadableMap) values.get(name);
  }

  public ReadableArray getArray(String name) {
    return (ReadableArray) values.get(name);
  }

  public ReadableType getType(String name) {
    return ReadableType.of(values.get(name));
  }

  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = values.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override public String nextKey() {
        return keys.next();
      }
    };
  }

  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(values);
  }

  @Override public String toString() {
    return values.toString();
  }
}
