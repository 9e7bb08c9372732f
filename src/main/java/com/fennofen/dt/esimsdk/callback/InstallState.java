package com.fennofen.dt.esimsdk.callback;

/**
 * The outcome of one eSIM download, as ESimManager reports it.
 */
public abstract class InstallState {
    private InstallState() {
    }

    public static final class Success extends InstallState {
    }

    public static final class Failure extends InstallState {
        private final String message;

        public Failure(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
