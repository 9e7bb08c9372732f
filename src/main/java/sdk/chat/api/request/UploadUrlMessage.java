/*
 * Asks for a file upload URL over the socket as ms.GenerateURLForUpload, sending the file's name
 * and size. A null fileName is left out of the body.
 */
package sdk.chat.api.request;

import org.json.JSONObject;

public class UploadUrlMessage extends GenerateUrlMessage {

    private final String fileName;
    private final int fileSize;

    public UploadUrlMessage(String fileName, int fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    @Override
    protected String getType() {
        return "ms.GenerateURLForUpload";
    }

    @Override
    protected JSONObject getBody() {
        return object("fileName", fileName, "fileSize", fileSize);
    }
}
