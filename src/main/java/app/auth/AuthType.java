/*
 * Lists the three authentication types, each with a numeric code, and supports lookup from a code
 * back to its type. A static block fills a SparseArray keyed by code once, when the enum loads.
 * Companion.fromCode reads that array and returns null for an unknown code; for example,
 * fromCode(5) gives null.
 */
package app.auth;

import android.util.SparseArray;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum AuthType {
    SIGN_UP(0),
    UN_AUTH(1),
    AUTH(2);

    private static final SparseArray<AuthType> valuesByCode;


    public static final Companion Companion = new Companion(null);
    private final int code;

    static {
        AuthType[] values = values();
        SparseArray<AuthType> sparseArray = new SparseArray<>(values.length);
        for (AuthType authType : values) {
            sparseArray.put(authType.code, authType);
        }
        valuesByCode = sparseArray;
    }

    AuthType(int code) {
        this.code = code;
    }

    public static final SparseArray getValuesByCode() {
        return valuesByCode;
    }

    public final int getCode() {
        return this.code;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final AuthType fromCode(int code) {
            return (AuthType) AuthType.getValuesByCode().get(code);
        }
    }
}
