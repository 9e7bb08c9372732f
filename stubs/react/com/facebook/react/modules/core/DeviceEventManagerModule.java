// Stand-in for React Native (the host that loads this code; not served here): only what the app calls.
package com.facebook.react.modules.core;

/** Holds the emitter of global device events. */
public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {
  }

  /** Sends an event that JavaScript listeners receive by name. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
