package com.fennofen.dls.core;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The DLS native module that DLSReactPackage registers; JavaScript finds it as "RNDLS".
 */
public class RNDLSModule extends ReactContextBaseJavaModule {
  public RNDLSModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNDLS";
  }
}
