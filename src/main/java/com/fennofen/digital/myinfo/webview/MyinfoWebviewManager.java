/*
 * Exposes an Android WebView to React Native under the name MyinfoWebview. Each instance gets a
 * MyInfoWebViewClient and is set up with JavaScript, DOM storage, a wide viewport and pinch zoom
 * without on-screen zoom buttons, and it fills its parent. The myInfoMatchUrl prop passes a prefix
 * to that client, and the src prop loads a page.
 */
package com.fennofen.digital.myinfo.webview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import com.fennofen.digital.myinfo.webview.events.MyInfoWebViewClient;

public class MyinfoWebviewManager extends SimpleViewManager<WebView>
{

    public static final String REACT_CLASS = "MyinfoWebview";
    /**
     * Returns the JavaScript-side device event emitter of the given context.
     */
    public DeviceEventManagerModule.RCTDeviceEventEmitter createEmitter(ThemedReactContext reactContext)
    {
        return reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }

    @Override
    public WebView createViewInstance(final ThemedReactContext context)
    {
        MyInfoWebViewClient myInfoWebviewClient = new MyInfoWebViewClient(context);
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.setWebViewClient(myInfoWebviewClient);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return webView;
    }

    @Override

    public String getName()
    {
        return REACT_CLASS;
    }

    /**
     * The cast holds only for views made by createViewInstance, which installs MyInfoWebViewClient
     * as their client.
     */
    @ReactProp(name = "myInfoMatchUrl")

    public void setMyinfoMatchUrl(View webview, String url)
    {
        ((MyInfoWebViewClient) ((WebView) webview).getWebViewClient()).setRedirectPrefix(url);
    }

    /**
     * Each new src value starts a fresh page load.
     */
    @ReactProp(name = "src")
    public void setSrc(View webview, String url)
    {
        ((WebView) webview).loadUrl(url);
    }
}
