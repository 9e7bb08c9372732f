package sdk.core.infra.crypto;

import com.evdedex.infra.utils.EncryptionVersion;

/**
 * Decrypts text stored under an encryption version. NONE, the only version, is plain text and is
 * returned as it is.
 */
public final class TextEncryption {

    private TextEncryption() {
    }

    public static String decrypt(EncryptionVersion version, String text) {
        return text;
    }
}
