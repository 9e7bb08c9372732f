package com.fennofen.digital.evdedex;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * createViewManagers returns no view managers. createNativeModules builds a new RNEvdeDexModule
 * on each call, and each one sets up its own receiver.
 */
public class EvdeDexPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(
                new RNEvdeDexModule(reactContext)
        );

    }

}
