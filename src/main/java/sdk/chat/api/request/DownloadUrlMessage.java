/*
 * Requests a download url for one file by its id, sending ms.GenerateURLForDownload with only
 * {"fileId":…} as the body.
 */
package sdk.chat.api.request;

import org.json.JSONObject;

public class DownloadUrlMessage extends GenerateUrlMessage {

    private final String fileId;

    public DownloadUrlMessage(String fileId) {
        this.fileId = fileId;
    }

    @Override
    protected String getType() {
        return "ms.GenerateURLForDownload";
    }

    @Override
    protected JSONObject getBody() {
        return object("fileId", fileId);
    }
}
