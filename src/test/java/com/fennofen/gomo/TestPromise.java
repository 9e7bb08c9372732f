package com.fennofen.gomo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/** What JavaScript would see of a promise: its value, or its rejection code and message. */
public class TestPromise implements Promise {
  public Object value;
  public String code;
  public String message;
  public Throwable error;
  public boolean settled;

  @Override public void resolve(Object value) {
    this.value = value;
    settled = true;
  }

  @Override public void reject(String code, String message) {
    this.code = code;
    this.message = message;
    settled = true;
  }

  @Override public void reject(String code, String message, WritableMap userInfo) {
    reject(code, message);
  }

  @Override public void reject(Throwable throwable) {
    error = throwable;
    settled = true;
  }
}
