/*
 * Sends a hosted-file message by reusing SendMessageRequest's sending and response handling. It
 * switches the content type to hosted_file at construction and replaces the payload with file
 * content.
 */
package conversation.request;

import sdk.chat.api.model.message.ContentType;
import sdk.chat.api.request.content.FileContent;
import app.sdk.messaging.MessagingController;

/**
 * Request 'SendFileRequest'
 */

public class SendFileRequest extends SendMessageRequest {

    public SendFileRequest(MessagingController appContext, String eventId, String localMessageId, String brandId, String conversationId, String visitorId) {
        super(appContext, eventId, localMessageId, brandId, conversationId, visitorId);
        setContentType(ContentType.hosted_file);
    }

    @Override
    protected String getRequestName() {
        return "SendFileRequest";
    }

    /**
     * Replaces any earlier payload, including text set through setText, so it has to run before
     * the request is serialized.
     */
    public void setFileInfo(String fileName, String fileType, String relativeUrl, String downloadToken, String caption) {
        payload = new FileContent(fileName, fileType, relativeUrl, downloadToken, caption);
    }
}
