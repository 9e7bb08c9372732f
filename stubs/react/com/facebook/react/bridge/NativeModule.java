// Stand-in for React Native (the host that loads this code; not served here): only what the app calls.
package com.facebook.react.bridge;

/** A module that JavaScript finds by its name. */
public interface NativeModule {
  String getName();

  /** The host calls this when it tears the module down. */
  void invalidate();
}
