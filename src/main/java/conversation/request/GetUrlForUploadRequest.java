/*
 * Requests an upload URL for a named file of a given size and sends both in the payload. The
 * parent resolves the socket address and reports the reply through the EventSink.
 */
package conversation.request;

import sdk.chat.api.model.EventSink;
import sdk.chat.api.request.UploadUrlMessage;
import app.sdk.messaging.MessagingController;

public class GetUrlForUploadRequest extends BaseGetUrlRequest {

    private String fileName;
    private int uploadSize;

    public GetUrlForUploadRequest(MessagingController controller, String reqId, int uploadSize, String fileName, EventSink logger) {
        super(controller, reqId, logger);
        this.uploadSize = uploadSize;
        this.fileName = fileName;
    }

    @Override
    protected String getData() {
        // The constructor takes the size before the name, which is the reverse of the order passed
        // here.
        return new UploadUrlMessage(fileName, uploadSize).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return "GetUrlForUploadRequest";
    }
}
