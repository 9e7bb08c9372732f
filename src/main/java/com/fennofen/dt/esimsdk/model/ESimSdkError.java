/*
 * Carries an error code and message to installer callbacks; PromiseInstallCallback turns both into
 * a promise rejection, and equality and hashing use both fields.
 */
package com.fennofen.dt.esimsdk.model;

/**
 * Immutable code and message pair; ESimInstaller produces codes -1001 to -1006.
 */
public final class ESimSdkError {
    private final int code;

    private final String message;

    public final String getMessage() {
        return this.message;
    }

    public final int getCode() {
        return this.code;
    }

    public ESimSdkError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ESimSDKError(code=" + code + ", message=" + message + ')';
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ESimSdkError)) return false;

        ESimSdkError o = (ESimSdkError)other;

        if (code != o.code) return false;
        if (!message.equals(o.message)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Equal errors hash alike; for code -1004 the code part is -31124 before the message hash
        // is added.
        return code * 31 + message.hashCode();
    }
}
