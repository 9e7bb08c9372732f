/*
 * Bridges WebView navigation to React Native JavaScript events through sendEvent on the context
 * given at construction. Load errors emit MyInfoWebviewEventOnReceiveError with the failing URL. A
 * navigation whose decoded URL starts with the redirect prefix is stopped and emits
 * MyInfoWebviewEventOnMatchUrl with the code query parameter. setRedirectPrefix must be called
 * before the first navigation, since the prefix check calls startsWith with it.
 */
package com.fennofen.digital.myinfo.webview.events;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MyInfoWebViewClient extends WebViewClient  {

    private ReactContext reactContext;

    private String redirectPrefix;

    public MyInfoWebViewClient(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    public void sendEvent(String eventName,
                            WritableMap params) {

        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    public void setRedirectPrefix(String redirectPrefix) {
        this.redirectPrefix = redirectPrefix;
    }

    @Override
    public void onReceivedError(WebView view,int errorCode,String description,String failingUrl) {

        Log.e("MyinfoWebview", "Url Error:"+failingUrl);
        WritableMap params = Arguments.createMap();
        params.putBoolean("error", true);
        params.putString("url",failingUrl);

        sendEvent("MyInfoWebviewEventOnReceiveError", params);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {


        // A true result from the base class ends handling before the prefix check.
        boolean stopResolving = super.shouldOverrideUrlLoading(view, request);

        String urlString = request.getUrl().toString();

        try {
            // Matching uses the decoded form, so "%3A" becomes ":" before startsWith runs; if
            // decoding fails the raw string is kept.
            urlString = URLDecoder.decode(urlString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The query may carry the authorization code, so it is not logged
        int queryStart = urlString.indexOf('?');
        Log.i("MyinfoWebview", "Request Url:"+(queryStart >= 0 ? urlString.substring(0, queryStart) : urlString));

        if(stopResolving)
            return true;

        if(urlString.startsWith(redirectPrefix)) {

            // Read from the original Uri, which decodes the value itself, rather than from the
            // decoded string.
            String code = request.getUrl().getQueryParameter("code");
            Log.i("MyinfoWebview", "paramValue"+(code != null ? " received" : null));

            WritableMap params = Arguments.createMap();
            // An empty value, as in ?code=, gives false while the empty code is still passed on.
            params.putBoolean("redirectToPersonalDetails", code!=null && !"".equals(code));
            params.putString("code", code);

            sendEvent("MyInfoWebviewEventOnMatchUrl", params);

            // Returning true keeps the WebView from loading the redirect target.
            return true;
        }

        return false;

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
