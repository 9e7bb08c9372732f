package app.sdk.messaging.model;

import android.os.Build;

/**
 * The device the SDK runs on, as sent with the client's details.
 */
public class DeviceInfo {

    @Override
    public String toString() {
        return "DeviceInfo{os=Android " + Build.VERSION.RELEASE + ", sdk=" + Build.VERSION.SDK_INT
                + ", model=" + Build.MODEL + '}';
    }
}
