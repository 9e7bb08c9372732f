package sdk.core.api.permissions;

/**
 * What a runtime permission was asked for.
 */
public enum PermissionType {
    PHOTO_SHARING,
    DOCUMENT_SHARING,
    VOICE_RECORDING
}
