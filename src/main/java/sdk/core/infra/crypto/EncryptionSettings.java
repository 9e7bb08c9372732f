package sdk.core.infra.crypto;

import com.evdedex.infra.utils.EncryptionVersion;

/**
 * The encryption version new texts are stored under.
 */
public final class EncryptionSettings {

    private EncryptionSettings() {
    }

    public static EncryptionVersion getCurrentVersion() {
        return EncryptionVersion.NONE;
    }
}
