// Stand-in for React Native (the host that loads this code; not served here): only what the app calls.
package com.facebook.react.bridge;

/** The JavaScript promise a native method settles. */
public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, WritableMap userInfo);

  void reject(Throwable throwable);
}
