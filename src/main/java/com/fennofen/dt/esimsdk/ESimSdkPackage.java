/*
 * Exposes one React Native native module, an eSIMSdkModule built on the given context, and no view
 * managers, using Kotlin collection helpers to build both lists.
 */
package com.fennofen.dt.esimsdk;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ESimSdkPackage implements ReactPackage {

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        return CollectionsKt.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call creates a new module instance.
        return CollectionsKt.listOf(new eSIMSdkModule(reactContext));
    }
}
