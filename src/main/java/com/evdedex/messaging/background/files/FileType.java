package com.evdedex.messaging.background.files;

/**
 * What kind of file a message carries, and so how a tap on it opens it.
 */
public enum FileType {
    IMAGE,
    DOCUMENT,
    AUDIO
}
