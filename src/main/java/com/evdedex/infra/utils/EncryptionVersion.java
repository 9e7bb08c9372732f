package com.evdedex.infra.utils;

/**
 * How a stored text is encrypted; stored as its ordinal.
 */
public enum EncryptionVersion {
    NONE;

    /**
     * The version with the given ordinal; NONE for a number no version has.
     */
    public static EncryptionVersion fromInt(int value) {
        EncryptionVersion[] versions = values();
        if (value >= 0 && value < versions.length) {
            return versions[value];
        }
        return NONE;
    }
}
