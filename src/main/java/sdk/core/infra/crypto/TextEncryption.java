package sdk.core.infra.crypto;

import com.evdedex.infra.utils.EncryptionVersion;

/**
 * Encrypts and decrypts text stored under an encryption version. NONE, the only version, is plain
 * text and is returned as it is.
 */
public final class TextEncryption {

    private TextEncryption() {
    }

    public static String encrypt(EncryptionVersion version, String text) {
        return text;
    }

    public static String decrypt(EncryptionVersion version, String text) {
        return text;
    }
}
