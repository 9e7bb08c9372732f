/*
 * Supplies React Native with a single native module, an RNDLSModule built on the given application
 * context, and an empty list of view managers.
 */
package com.fennofen.dls.core;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DLSReactPackage implements ReactPackage {
  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new module instance is made on each call.
    return Arrays.asList(
      new RNDLSModule(reactContext)
    );
  }
}
