/*
 * Mounts MyinfoWebview views through the registered React view manager and calls their
 * WebViewClient directly. The tests check that each view loads its own src prop and that
 * navigating to its own myInfoMatchUrl, and to no other URL, is overridden and emits
 * MyInfoWebviewEventOnMatchUrl to the React context. Load errors are reported as
 * MyInfoWebviewEventOnReceiveError, and events are read in order from the context's emitted list.
 */
package com.fennofen.digital.myinfo.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.fennofen.gomo.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyinfoWebviewManagerTest {
  private final ReactApplicationContext context = new ReactApplicationContext(Host.app());
  @SuppressWarnings("unchecked")
  private final ViewManager<WebView, ?> manager = Host.viewManager(context, "MyinfoWebview");
  /**
   * Wraps the same context, so events emitted by mounted views appear in
   * context.getEmittedEvents().
   */
  private final ThemedReactContext themed = new ThemedReactContext(context, Host.app());

  /**
   * Creates a view and applies both props in one map through updateProperties, the same path React
   * uses for prop updates.
   */
  private WebView mount(String src, String matchUrl) throws Exception {
    WebView view = manager.createViewInstance(themed);
    WritableMap props = Arguments.createMap();
    props.putString("myInfoMatchUrl", matchUrl);
    props.putString("src", src);
    manager.updateProperties(view, props);
    return view;
  }

  /**
   * Builds a minimal main-frame GET request without a gesture, so that shouldOverrideUrlLoading
   * can be called without loading a page; true means the client took over the navigation.
   */
  private static boolean navigate(WebView view, String url) {
    WebResourceRequest request = new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return null; }
    };
    return view.getWebViewClient().shouldOverrideUrlLoading(view, request);
  }

  @Test
  public void eachViewLoadsItsSrcAndStopsAtItsOwnMatchUrl() throws Exception {
    WebView first = mount("https://myinfo.example/one", "https://app.example/one");
    WebView second = mount("https://myinfo.example/two", "https://app.example/two");
    assertEquals("https://myinfo.example/one", shadowOf(first).getLastLoadedUrl());
    assertEquals("https://myinfo.example/two", shadowOf(second).getLastLoadedUrl());

    assertFalse(navigate(first, "https://myinfo.example/login"));
    // This is the second view's match URL, so a false result shows the match is held per view and
    // not shared.
    assertFalse(navigate(first, "https://app.example/two?code=x"));
    // The query value "abc" becomes the code in the event, and redirectToPersonalDetails comes
    // through as true.
    assertTrue(navigate(first, "https://app.example/one?code=abc"));

    Map.Entry<String, Object> event = context.getEmittedEvents().get(0);
    assertEquals(1, context.getEmittedEvents().size());
    assertEquals("MyInfoWebviewEventOnMatchUrl", event.getKey());
    assertEquals("abc", ((ReadableMap) event.getValue()).getString("code"));
    assertTrue(((ReadableMap) event.getValue()).getBoolean("redirectToPersonalDetails"));
  }

  @Test
  public void aLoadErrorIsSentToJavaScript() throws Exception {
    WebView view = mount("https://myinfo.example/one", "https://app.example/one");
    // Uses the four-argument onReceivedError form; the event carries the failing URL that is
    // passed here.
    view.getWebViewClient().onReceivedError(view, -2, "host lookup", "https://myinfo.example/one");
    Map.Entry<String, Object> event = context.getEmittedEvents().get(0);
    assertEquals("MyInfoWebviewEventOnReceiveError", event.getKey());
    assertEquals("https://myinfo.example/one", ((ReadableMap) event.getValue()).getString("url"));
  }
}
