/*
 * Requests a download URL for a file id. The parent resolves the socket address and handles the
 * reply, so this class only builds the payload from the file id.
 */
package conversation.request;

import sdk.chat.api.model.EventSink;
import sdk.chat.api.request.DownloadUrlMessage;
import app.sdk.messaging.MessagingController;

public class GetUrlForDownloadRequest extends BaseGetUrlRequest {
    private String fileId;

    public GetUrlForDownloadRequest(MessagingController controller, String reqId, String fileId, EventSink logger) {
        super(controller, reqId, logger);
        this.fileId = fileId;
    }

    @Override
    protected String getData() {
        return new DownloadUrlMessage(fileId).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return "GetUrlForDownloadRequest";
    }
}
