/*
 * Each constant pairs a shareable file type with its MIME type string, which getMimeType returns
 * unchanged.
 */
package com.evdedex.messaging.background.filesharing;

/**
 * The type of a file the consumer shares, from its MIME type.
 */
public enum FileType {
    /**
     * JPG maps to image/jpeg, the registered type, not image/jpg.
     */
    JPG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    PDF("application/pdf"),
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
    PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation");

    private final String mimeType;

    FileType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
