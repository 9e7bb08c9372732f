package com.fennofen.dt.esimsdk.callback;

import com.fennofen.dt.esimsdk.model.ESimSdkError;

/**
 * Cancellation arrives through onProgress, while timeouts and failures both arrive through
 * onError.
 */
public interface ESimInstallCallback {
    /**
     * Progress status callback - sharing progress messages to application.
     * 
     * @param msg - Progress status message
     */
    void onProgress(String msg);

    /**
     * Install Success status callback - sharing eSIM installation complete status to application.
     * 
     * @param msg - Install Success message
     */
    void onSuccess(String msg);

    /**
     * Error status callback - sharing eSIM installation/process error details to application.
     * 
     * @param error - ESimSdkError object
     */
    void onError(ESimSdkError error);
}
