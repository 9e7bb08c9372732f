package com.fennofen.digital.evdedex;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import e.d.o.u;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * c returns no view managers. f builds a new RNEvdeDexModule on each call, and each one sets up
 * its own receiver.
 */
public class EvdeDexPackage implements u {

    @Override
    public List<ViewManager> c(ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> f(ReactApplicationContext reactContext) {
        return Arrays.asList(
                new RNEvdeDexModule(reactContext)
        );

    }

}
