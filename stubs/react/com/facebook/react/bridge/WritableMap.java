// Stand-in for React Native (the host that loads this code; not served here): only what the app calls.
package com.facebook.react.bridge;

/** A map native code fills for JavaScript. */
public class WritableMap extends ReadableMap {
  public void putString(String key, String value) {
    values.put(key, value);
  }

  public void putInt(String key, int value) {
    values.put(key, value);
  }

  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  public void putArray(String key, ReadableArray value) {
    values.put(key, value);
  }
}
