package com.evdedex.messaging.background.files;

/**
 * The extension a message's file is stored under, with its kind.
 */
public enum FileExtension {
    JPG(FileType.IMAGE),
    JPEG(FileType.IMAGE),
    PNG(FileType.IMAGE),
    GIF(FileType.IMAGE),
    PDF(FileType.DOCUMENT),
    DOCX(FileType.DOCUMENT),
    XLSX(FileType.DOCUMENT),
    PPTX(FileType.DOCUMENT),
    M4A(FileType.AUDIO);

    private final FileType fileType;

    FileExtension(FileType fileType) {
        this.fileType = fileType;
    }

    public FileType getFileType() {
        return fileType;
    }

    /**
     * The extension named, ignoring case; null for an unknown one.
     */
    public static FileExtension parse(String name) {
        for (FileExtension extension : values()) {
            if (extension.name().equalsIgnoreCase(name)) {
                return extension;
            }
        }
        return null;
    }
}
