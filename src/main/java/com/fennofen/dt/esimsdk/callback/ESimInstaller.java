package com.fennofen.dt.esimsdk.callback;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

import com.fennofen.barcodescanner.BarcodeScanError;
import com.fennofen.barcodescanner.BarcodeScanListener;
import com.fennofen.dt.esimsdk.model.ActivationCode;
import com.fennofen.dt.esimsdk.model.ESimSdkError;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * Validates the input, starts the manager install and reports to callback, with a two-minute
 * timeout.
 */
public final class ESimInstaller implements BarcodeScanListener {
    private final ESimManager manager;
    private ESimResultListener resultListener;
    private ESimInstallCallback callback;
    private final Handler mainHandler;
    /**
     * 120000 ms is 2 minutes before onTimeout reports -1004.
     */
    private final long timeoutMillis = 120000L;

    /**
     * Set by the timeout and cleared when the next installation starts, so a late result of the
     * timed-out one is reported as a timeout.
     */
    private boolean timedOut;

    private final Runnable timeoutRunnable = new Runnable() {
        public void run() {
            onTimeout();
        }
    };

    private final Function1<InstallState, Unit> stateListener = new Function1<InstallState, Unit>() {
        /**
         * Handles the given state and notifies the current callback accordingly.
         * @param state The state to be handled (Success or Failure).
         */
        public void handleState(InstallState state) {

            // Cancels the pending timeout first, so a result that arrives in time does not also
            // trigger onTimeout.
            mainHandler.removeCallbacks(timeoutRunnable);

            if (state instanceof InstallState.Success) {

                if (!timedOut) {
                    ESimInstallCallback currentCallback = callback;
                    if (currentCallback != null) {
                        currentCallback.onSuccess("eSim installation success !");
                    }
                } else {

                    // A success after the timeout is still reported as -1004; onTimeout has
                    // already sent one.
                    ESimInstallCallback currentCallback = callback;
                    if (currentCallback != null) {
                        currentCallback.onError(new ESimSdkError(-1004, "eSim installation timeout !"));
                    }
                }

            } else if (state instanceof InstallState.Failure) {

                if (!timedOut) {
                    ESimInstallCallback currentCallback = callback;
                    if (currentCallback != null) {
                        currentCallback.onError(new ESimSdkError(-1005, ((InstallState.Failure)state).getMessage()));
                    }

                } else {

                    ESimInstallCallback currentCallback = callback;
                    if (currentCallback != null) {
                        currentCallback.onError(new ESimSdkError(-1004, "eSim installation timeout !"));
                    }
                }
            }
        }

        @Override
        public Unit invoke(InstallState state) {
            this.handleState(state);
            return Unit.INSTANCE;
        }
    };

    /**
     * Checks if the eSim feature is supported on the device.
     * @return True if eSim feature is supported, false otherwise.
     */
    public boolean isSupported() {
        return this.isApiLevelSupported() && this.manager.isEuiccEnabled();
    }

    /**
     * Starts the eSim installation process.
     * @param smdpAddress The SMDP address.
     * @param matchingId The matching ID.
     * @param rnCallback The callback for installation status.
     */
    public void startInstallation(String smdpAddress, String matchingId, Boolean lpaHeaderEnabled, ESimInstallCallback rnCallback) {
        this.callback = rnCallback;
        this.timedOut = false;
        // A null value means the LPA header is enabled.
        boolean isLpaHeaderEnabled = lpaHeaderEnabled == null ? true : lpaHeaderEnabled;
        if (!this.isSupported()) {
            rnCallback.onError(new ESimSdkError(-1001, "eSim feature not supported !"));
        } else if (!StringsKt.isBlank(smdpAddress) && smdpAddress.equals("sin.prod.ondemandconnectivity.com")) {
            if (StringsKt.isBlank(matchingId)) {
                rnCallback.onError(new ESimSdkError(-1003, "Invalid activation code !"));
            } else {
                // Builds "LPA:1$<address>$<matchingId>", the same three-part form that
                // parseBarcode splits.
                this.manager.install("LPA:1$" + smdpAddress + "$" + matchingId, isLpaHeaderEnabled, this.stateListener);
                // The timeout is armed only on this path, after install has been called.
                this.mainHandler.postDelayed(this.timeoutRunnable, this.timeoutMillis);
            }
        } else {
            rnCallback.onError(new ESimSdkError(-1002, "Invalid SMDP address !"));
        }
    }

    /**
     * Parses the barcode data and returns the corresponding ActivationCode object, if valid.
     * @param barcodeData The barcode data.
     * @return ActivationCode object if valid, null otherwise.
     */

    public ActivationCode parseBarcode(String barcodeData) {
        // Splits on every "$": "LPA:1$host$id" gives three parts, returned as host and id; any
        // other part count returns null.
        List<String> parts = StringsKt.split(barcodeData, new String[]{"$"}, false, 0);
        return !parts.isEmpty() && parts.size() == 3 ? new ActivationCode(parts.get(1), parts.get(2)) : null;
    }

    /**
     * Handles the result of the barcode scan.
     */

    @Override
    public void onScanResult(String result) {
        ESimResultListener listener = this.resultListener;
        if (listener != null) {
            listener.onResult(result);
        }

    }

    /**
     * Handles the error resulting from the barcode scan.
     */

    @Override
    public void onScanError(BarcodeScanError error) {
        ESimResultListener listener = this.resultListener;
        if (listener != null) {
            listener.onError(error.name());
        }

    }

    /**
     * Cancels the ongoing eSIM installation process.
     */

    public void cancelInstallation(ESimInstallCallback rnCallback) {
        // The installation in progress ends as terminated, and a late result of it reaches no one.
        ESimInstallCallback installCallback = this.callback;
        if (installCallback != null) {
            installCallback.onError(new ESimSdkError(-1006, "eSim installation terminated !"));
        }
        this.callback = rnCallback;
        // Removing all messages also drops the pending timeout, so a cancelled install does not
        // report -1004 later.
        this.mainHandler.removeCallbacksAndMessages(null);
        ESimInstallCallback currentCallback = this.callback;
        this.callback = null;
        if (currentCallback != null) {
            // Cancellation is reported as progress, not as an error.
            currentCallback.onProgress("Terminated eSIM installation!");
        }
    }

    private boolean isApiLevelSupported() {
        // Below Android 9 the eUICC check is never reached.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    private void onTimeout() {
        this.timedOut = true;
        ESimInstallCallback currentCallback = this.callback;
        if (currentCallback != null) {
            currentCallback.onError(new ESimSdkError(-1004, "eSim installation timeout !"));
        }
    }

    /**
     * The handler uses the main looper, so timeout callbacks always run on the main thread.
     */
    public ESimInstaller(ComponentActivity activity) {
        this.manager = new ESimManager(activity.getApplicationContext(), activity);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
}
