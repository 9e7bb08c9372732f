// Stand-in for React Native (the host that loads this code; not served here): only what the app calls.
package com.facebook.react.bridge;

/** Thrown back to JavaScript when a call was made in a wrong state. */
public class JSApplicationCausedNativeException extends RuntimeException {
  public JSApplicationCausedNativeException(String detailMessage) {
    super(detailMessage);
  }
}
