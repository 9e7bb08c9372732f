// Stand-in for React Native (the host that loads this code; not served here): only what the app calls.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;

/** Makes the native views of one JavaScript component and sets their properties. */
public abstract class ViewManager<T extends View, C> {
  public abstract String getName();

  public abstract T createViewInstance(ThemedReactContext reactContext);

  /** Sets each property through the setter whose @ReactProp carries its name. */
  public void updateProperties(T view, ReadableMap props) throws ReflectiveOperationException {
    for (ReadableMapKeySetIterator keys = props.keySetIterator(); keys.hasNextKey(); ) {
      String key = keys.nextKey();
      for (Method setter : getClass().getMethods()) {
        ReactProp prop = setter.getAnnotation(ReactProp.class);
        if (prop != null && prop.name().equals(key)) {
          setter.invoke(this, view, props.toHashMap().get(key));
        }
      }
    }
  }
}
