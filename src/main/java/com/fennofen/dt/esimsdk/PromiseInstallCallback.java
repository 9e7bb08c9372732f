/*
 * Adapts installer callbacks to a React Native promise: progress and success both resolve it with
 * true, and an error rejects it. ESimInstaller.cancelInstallation reports through onProgress, so a
 * cancel request's promise resolves with true.
 */
package com.fennofen.dt.esimsdk;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import com.fennofen.dt.esimsdk.callback.ESimInstallCallback;
import com.fennofen.dt.esimsdk.model.ESimSdkError;

public final class PromiseInstallCallback implements ESimInstallCallback {
    private final Promise promise;

    public PromiseInstallCallback(Promise promise) {
        this.promise = promise;
    }

    @Override
    public void onProgress(String msg) {
        this.promise.resolve(true);
    }

    @Override
    public void onSuccess(String msg) {
        this.promise.resolve(true);
    }

    @Override
    public void onError(ESimSdkError error) {

        WritableMap map = Arguments.createMap();
        map.putInt("code", error.getCode());
        map.putString("message", error.getMessage());

        // The code is passed as text and repeated in the map, so error -1004 rejects with code
        // "-1004" plus its message.
        promise.reject(Integer.toString(error.getCode()), error.getMessage(), map);
    }
}
