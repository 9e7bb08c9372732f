// Stand-in for React Native (the host that loads this code; not served here): only what the app calls.
package com.facebook.react.uimanager;

import android.view.View;

/** A view manager whose views take their layout from React Native. */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Object> {
}
