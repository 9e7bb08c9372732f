/*
 * Registers the MyinfoWebview view manager with React Native, so that the native WebView can be
 * used from JavaScript.
 */
package com.fennofen.digital.myinfo.webview;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * createViewManagers returns a single MyinfoWebviewManager, and createNativeModules registers no
 * native modules.
 */
public class MyinfoWebviewPackage implements ReactPackage
{
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext)
    {
        // Arrays.asList gives a fixed-size list, and a new manager is created on each call.
        return Arrays.asList(
                new MyinfoWebviewManager()
        );
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext)
    {
        return Collections.emptyList();
    }
}
