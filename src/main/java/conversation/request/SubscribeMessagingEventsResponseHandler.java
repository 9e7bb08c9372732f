/*
 * Handles the reply to a messaging-events subscription for one dialog. A missing response, or a
 * status above 201, tells DialogManager that the subscription failed for that dialog. Otherwise
 * the nested "body" object is checked for a subscription id, which is only logged. Anything thrown
 * while handling is rethrown unchanged through sneakyThrow.
 */
package conversation.request;

import java.net.HttpURLConnection;

import sdk.chat.api.request.SubscribeMessagingEventsMessage.SubscribeMessagingEventsResponse;
import app.sdk.infra.log.Logger;
import sdk.chat.infra.network.socket.ResponseParser;
import app.sdk.task.DialogManager;

import org.json.JSONObject;

public final class SubscribeMessagingEventsResponseHandler extends ResponseParser<SubscribeMessagingEventsResponse, SubscribeMessagingEventsRequest> {

    public static final Companion Companion = new Companion();

    private final String dialogId;

    public SubscribeMessagingEventsResponseHandler(String dialogId) {
        super();
        this.dialogId = dialogId;
    }

    @Override
    public String getType() {
        return "GenericSubscribeResponse";
    }

    @Override
    protected boolean handleResponse(SubscribeMessagingEventsResponse response) {
        try {
            // A null response is treated as status 500, so it takes the failure path: 500 is
            // greater than 201, which leads to onSubscribeFailed.
            int statusCode = response != null ? response.statusCode : HttpURLConnection.HTTP_INTERNAL_ERROR;

            if (statusCode > HttpURLConnection.HTTP_CREATED) {
                DialogManager.INSTANCE.onSubscribeFailed(dialogId);
            } else if (response != null) {

                JSONObject responseBody = response.getBody();
                if(responseBody != null){
                    // The subscription id sits in a "body" object inside the response body; if
                    // either level is missing, the check is skipped without any log line.
                    JSONObject bodyJson = responseBody.optJSONObject("body");
                    if (bodyJson != null) {
                        if (bodyJson.has("subscriptionId")) {
                            String subscriptionId = bodyJson.getString("subscriptionId");
                            Logger.INSTANCE.debug("SubMsgingEventsResponse", "'subscriptionId' == " + subscriptionId +". Please review task LE-87598 !");
                        } else {
                            Logger.INSTANCE.warn("SubMsgingEventsResponse", "'subscriptionId' doesn't exist! please review task LE-87598 !");
                        }
                    }
                }
            }

            return true;
        } catch (Throwable thrown) {
            // Any Throwable, checked or unchecked, is rethrown as it is; sneakyThrow never returns
            // normally, so its RuntimeException result is never produced.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected SubscribeMessagingEventsResponse createResponse(JSONObject object) {
        // A null object fails at once with a NullPointerException instead of reaching the response
        // constructor.
        if (object == null) {
            throw new NullPointerException();
        }

        return new SubscribeMessagingEventsResponse(object);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates with its own
        // type.
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
