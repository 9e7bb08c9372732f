package com.evdedex.infra.utils;

/**
 * Checks against the SDK's own version.
 */
public final class SdkVersion {
    private static final String SDK_VERSION = "5.10.0";

    private SdkVersion() {
    }

    /**
     * Whether the SDK's version is at least the given dotted version, compared part by part as
     * numbers ("5.9" &lt; "5.10.0"); a missing or non-numeric part counts as 0.
     */
    public static boolean isAtLeast(String version) {
        String[] own = SDK_VERSION.split("\\.");
        String[] other = version == null ? new String[0] : version.trim().split("\\.");
        int parts = Math.max(own.length, other.length);
        for (int i = 0; i < parts; i++) {
            long ownPart = part(own, i);
            long otherPart = part(other, i);
            if (ownPart != otherPart) {
                return ownPart > otherPart;
            }
        }
        return true;
    }

    private static long part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String digits = parts[index].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
