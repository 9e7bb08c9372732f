package com.fennofen.digital.myinfo.webview;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import e.d.o.u;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * c returns a single MyinfoWebviewManager, and f registers no native modules.
 */
public class MyinfoWebviewPackage implements u
{
    @Override
    public List<ViewManager> c(ReactApplicationContext reactContext)
    {
        return Arrays.<ViewManager>asList(
                new MyinfoWebviewManager()
        );
    }

    @Override
    public List<NativeModule> f(ReactApplicationContext reactContext)
    {
        return Collections.emptyList();
    }
}
