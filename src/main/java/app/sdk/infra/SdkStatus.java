package app.sdk.infra;

/**
 * Whether the SDK's connection side is running; SdkCore.startConnection and stopConnection set
 * it.
 */
public final class SdkStatus {
    private static volatile boolean ready;

    private SdkStatus() {
    }

    public static boolean isReady() {
        return ready;
    }

    static void setReady(boolean isReady) {
        ready = isReady;
    }
}
