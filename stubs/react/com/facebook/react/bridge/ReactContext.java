// Stand-in for React Native (the host that loads this code; not served here): only what the app calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The app's context as React Native hands it on; events sent to JavaScript are kept in order. */
public class ReactContext extends ContextWrapper {
  private final List<Map.Entry<String, Object>> emittedEvents = new ArrayList<>();
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  /** The host calls this when its activity comes to the front. */
  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /** Only the device event emitter is served: it records what JavaScript would receive. */
  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> jsInterface) {
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
        (eventName, data) -> emittedEvents.add(new AbstractMap.SimpleEntry<>(eventName, data));
    return (T) emitter;
  }

  public List<Map.Entry<String, Object>> getEmittedEvents() {
    return emittedEvents;
  }
}
