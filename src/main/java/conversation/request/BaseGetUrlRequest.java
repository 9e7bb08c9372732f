/*
 * Base for requests that ask the server for a file URL and report the outcome through an EventSink
 * rather than a return value. The constructor looks up the socket address through the controller's
 * account store, and subclasses supply only the payload and the request name. Replies go to the
 * parser built here. A URL reply ends in onSuccess or onError. A StringResponse frame is routed to
 * an inner parser that reports an error. A lost socket also reports an error.
 */
package conversation.request;

import android.text.TextUtils;

import sdk.chat.api.model.EventSink;
import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.GenerateUrlMessage;
import sdk.chat.api.request.StringResponse;
import app.sdk.infra.log.Logger;
import sdk.chat.infra.network.socket.ResponseParser;
import app.sdk.messaging.MessagingController;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseGetUrlRequest extends BaseRequest<GenerateUrlMessage.UrlResponse, BaseGetUrlRequest> {
    /**
     * Shared by every parser path below; none of them hands a result back to the caller, so this
     * sink is the only place outcomes surface.
     */
    private EventSink logger;

    public BaseGetUrlRequest(MessagingController controller, String response, EventSink logger) {
        // The string argument is used only to look up the connection URL given to the base
        // request; it is not stored.
        super(controller.accounts.getConnectionUrl(response));
        this.logger = logger;
    }

    @Override
    protected ResponseParser<GenerateUrlMessage.UrlResponse, BaseGetUrlRequest> createResponseParser() {
        return new ResponseParser<GenerateUrlMessage.UrlResponse, BaseGetUrlRequest>() {
            @Override
            protected boolean handle(GenerateUrlMessage.UrlResponse response) {
                // A reply without a relative path counts as a failure, so the sink gets onError
                // instead of a success with incomplete data; true is returned on both paths,
                // marking the reply consumed.
                if (response.getUrlData().relativePath == null) {
                    BaseGetUrlRequest.this.logger.onError("No relative path returned!!");
                    return true;
                }
                BaseGetUrlRequest.this.logger.onSuccess(response.getUrlData());
                return true;
            }

            @Override
            protected GenerateUrlMessage.UrlResponse parse(JSONObject jsonObject) throws JSONException {
                return new GenerateUrlMessage.UrlResponse(jsonObject);
            }

            @Override
            public String getMessageType() {
                return ".ams.ms.BaseGenerateURL$Response";
            }

            @Override
            protected void onRequestLost() {
                // The base handling runs first. The loss is then reported with the request id
                // prefixed, e.g. "42: Request lost ...", both to the sink and to the warning log.
                super.onRequestLost();
                String message = BaseGetUrlRequest.this.getRequestId() + ": Request lost (socket closed) for get url.";
                BaseGetUrlRequest.this.logger.onError(message);
                Logger.INSTANCE.warn("BaseGetUrlRequest", message);
            }

            @Override
            protected ResponseParser findParser(String responseType) {
                // A frame typed StringResponse gets a separate parser that treats it as an error,
                // passing code and body to onError, e.g. "response code: 400 error: ...". Any
                // other type falls through to the base lookup.
                if (TextUtils.equals(responseType, "StringResponse")) {
                    return new ResponseParser<StringResponse, NewConversationRequest>() {
                        @Override
                        protected boolean handle(StringResponse response) {
                            Logger.INSTANCE.debug("BaseGetUrlRequest", "Received String response (" + response.code + ").");
                            BaseGetUrlRequest.this.logger.onError("response code: " + response.code + " error: " + response.getBody());
                            return true;
                        }

                        @Override
                        protected StringResponse parse(JSONObject jsonObject) throws JSONException {
                            return new StringResponse(jsonObject);
                        }

                        @Override
                        public String getMessageType() {
                            return "StringResponse";
                        }
                    };
                }
                return super.findParser(responseType);
            }

            // Falls back to this parser when no specific one matches the type
            @Override
            public ResponseParser resolveParser(String payload) {
                ResponseParser parser = findParser(payload);
                return parser != null ? parser : this;
            }
        };
    }
}
