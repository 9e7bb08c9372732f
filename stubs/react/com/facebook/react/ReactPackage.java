// Stand-in for React Native (the host that loads this code; not served here): only what the app calls.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

/** What the host asks each package for: its native modules and its view managers. */
public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

  List<? extends ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
