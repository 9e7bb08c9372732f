/*
 * Produces the JSON message for a file that was already uploaded: its name, type, relative URL,
 * download token and caption. Any null field is left out of the object.
 */
package sdk.chat.api.request.content;

import sdk.chat.api.request.SocketMessage;

/**
 * A file already uploaded to relativeUrl, with the caption the consumer gave it.
 */
public class FileContent extends MessageContent {

    private final String fileName;
    private final String fileType;
    private final String relativeUrl;
    private final String downloadToken;
    private final String caption;

    public FileContent(String fileName, String fileType, String relativeUrl, String downloadToken, String caption) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.relativeUrl = relativeUrl;
        this.downloadToken = downloadToken;
        this.caption = caption;
    }

    @Override
    public Object getMessage() {
        // Builds a new JSONObject on each call, with the names in the order given to object.
        return SocketMessage.object("fileName", fileName, "fileType", fileType, "relativeUrl", relativeUrl,
                "downloadToken", downloadToken, "caption", caption);
    }
}
