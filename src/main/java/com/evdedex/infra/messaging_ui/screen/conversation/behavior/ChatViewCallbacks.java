package com.evdedex.infra.messaging_ui.screen.conversation.behavior;

import com.evdedex.messaging.background.files.FileExtension;

import sdk.core.infra.ui.widgets.text.links.LinkDetector;

/**
 * What the message list asks of the conversation screen. onImageAction and onImageItemSelected
 * are the full image screen's names for performFileAction and saveFile.
 */
public interface ChatViewCallbacks {

    enum FileAction {
        OPEN,
        SHARE
    }

    enum ImageAction {
        SHARE
    }

    void openLink(String url, boolean isUserInteraction, LinkDetector.LinkType type);

    void copyToClipboard(String text);

    void saveFile(String filePath);

    void onFileClicked(FileExtension itemType, String path, String altText, long startTime, long endTime, String cdnFilePath);

    void performFileAction(String path, FileAction itemAction);

    void onVisibleItemsChanged(int firstVisibleItemPosition, int lastVisibleItemPosition);

    void retryConnection();

    default void onImageAction(String path, ImageAction action) {
        performFileAction(path, FileAction.SHARE);
    }

    default void onImageItemSelected(String path) {
        saveFile(path);
    }
}
