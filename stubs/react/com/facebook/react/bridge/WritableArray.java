// Stand-in for React Native (the host that loads this code; not served here): only what the app calls.
package com.facebook.react.bridge;

/** An array native code fills for JavaScript. */
public class WritableArray extends ReadableArray {
  public void pushMap(ReadableMap map) {
    values.add(map);
  }

  public void pushNull() {
    values.add(null);
  }
}
