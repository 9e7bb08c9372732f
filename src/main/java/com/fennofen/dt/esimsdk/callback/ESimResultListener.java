/*
 * Receives scan outcomes from ESimInstaller: the scanned text, or an error's name.
 */
package com.fennofen.dt.esimsdk.callback;

public interface ESimResultListener {
    void onResult(String eSIMActivationCode);
    void onError(String errorMsg);
}
