/*
 * Builds and sends the socket request that asks the server to open a new conversation for a brand
 * and consumer, then reacts to the outcome. getData puts the subject, type, brand, campaign info
 * and an optional dialog-start value into the payload, and keeps the request id that the payload
 * carries. The response parser accepts "cm.RequestConversationResponse" and reports success or
 * failure to analytics. A "StringResponse" with status 400 or more marks the conversation's
 * pending messages as errors. So does a lost request on a conversation this consumer owns. The
 * requestId field is assigned only in getData, so the analytics events depend on the payload
 * having been built first.
 */
package conversation.request;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.Locale;

import app.sdk.api.model.dialogs.TtrType;
import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.ConversationRequestData;
import sdk.chat.api.request.RequestConversation.RequestConversationResponse;
import sdk.chat.api.request.StringResponse;
import sdk.chat.infra.CampaignInfo;
import app.sdk.infra.SdkCore;
import app.analytics.AnalyticsProvider;
import app.auth.AuthParams;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import sdk.chat.infra.model.ChatEntityType;
import sdk.chat.infra.network.socket.ResponseParser;
import app.sdk.messaging.MessagingController;
import sdk.chat.messaging.model.ConversationEvent;
import sdk.chat.messaging.model.MessageStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request 'RequestConversationRequest'
 */
public class NewConversationRequest extends BaseRequest<RequestConversationResponse, NewConversationRequest> {

    /**
     * Shared messaging controller that supplies the auth provider, the conversation and message
     * stores, and the message manager used throughout this class.
     */
    private final MessagingController appContext;
    private final String conversationId;
    private final String brandId;
    /**
     * Subject sent in the payload; it starts empty and nothing in this class changes it.
     */
    private String conversationSubject = "";
    /**
     * Conversation type sent in the payload; it defaults to NORMAL and is not changed here.
     */
    private TtrType conversationType = TtrType.NORMAL;
    private String consumerId;
    private String conversationKey;
    /**
     * Optional value copied into the payload; it stays null unless setDialogStartTtr is called
     * before getData runs.
     */
    private Long dialogStartTtr;
    /**
     * Request id read back from the built payload in getData; it is null until then and is
     * reported in every analytics event.
     */
    private String requestId;

    public NewConversationRequest(MessagingController appContext, String conversationId,
                                  String brandId, String consumerId, String conversationKey) {
        // The socket URL is resolved for each brand by the auth provider, so the brand must be
        // known to it when the request is built.
        super(appContext.authProvider.getSocketUrl(brandId));
        this.appContext = appContext;
        this.brandId = brandId;
        this.conversationId = conversationId;
        this.consumerId = consumerId;
        this.conversationKey = conversationKey;
    }

    /**
     * Writes a conversation event tied to this request, consumer, brand and conversation into both
     * the conversation store and the message store, executing each write at once. It then sets the
     * status of the messages under conversationKey to ERROR. It is used both when the server
     * replies with an error string and when the socket closes before any reply.
     */
    private void markMessagesAsError() {
        ConversationEvent event = new ConversationEvent();
        event.requestId = getRequestId();
        event.consumerId = consumerId;
        event.brandId = brandId;
        event.conversationId = conversationId;

        appContext.conversationStore.addEvent(event, false).execute();
        appContext.messageStore.addMessage(event, false).execute();

        appContext.messageManager.updateMessageStatus(conversationKey, MessageStatus.Type.ERROR);
    }

    /**
     * Returns false while the conversation is not yet stored, so a request lost before any local
     * conversation exists leaves messages untouched.
     */
    private boolean isConversationOwned() {
        // The conversation exists and belongs to this consumer
        return appContext.conversationStore.getConversation(conversationId) != null &&
                appContext.conversationStore.getConversation(conversationId).getConsumerId().equals(consumerId);
    }

    /**
     * Reports the outcome on two channels: the core tracker, scoped to the returned conversation
     * id, and the general tracker, which also needs the brand's auth type and the device locale.
     * code is null on success and becomes its string form on failure, e.g. 409 becomes "409". Any
     * exception is caught and logged at info level, so a reporting failure does not break response
     * handling.
     */
    private void logNewConversationEvent(final String response, final boolean isSuccessful, final Integer code, final String responseContent) {
        try {
            //log new conversation request
            SdkCore.instance.getAnalytics().withConversationId(response)
                    .trackNewConversation(brandId, requestId, isSuccessful,
                            ChatEntityType.CONVERSATION, code != null ? String.valueOf(code) : null, responseContent, appContext.getClientInfo());

            AuthParams authParams = appContext.authProvider.getAuthParams(brandId);
            // Without auth params for the brand, the general event is skipped and only an info log
            // line is left.
            if (authParams != null) {
                AnalyticsProvider.GeneralAnalytics.INSTANCE.trackNewConversationStarted(
                        authParams.getAuthType(), Locale.getDefault().toString(),
                        isSuccessful, response, requestId, responseContent);
            } else {
                Logger.INSTANCE.info(getRequestName(),
                        "getLPAuthenticationParams: getLPAuthenticationParams returns null for brand with id: " + brandId);
            }
        } catch (Exception ex) {
            Logger.INSTANCE.info(getRequestName(),
                    "Failed to log new conversation event: " + ex);
        }
    }

    @Override
    protected String getData() {
        // Campaign info comes from the controller's campaign provider and is logged at debug level
        // before it goes into the payload.
        final CampaignInfo campaignInfo =
                appContext.getCampaignProvider().getCampaignInfo();

        Logger.INSTANCE.debug(getRequestName(), "getData: campaignInfo = " + campaignInfo);

        ConversationRequestData requestData =
                new ConversationRequestData(conversationSubject, conversationType, brandId, "", campaignInfo);
        requestData.dialogStartTtr = dialogStartTtr;

        // The payload is serialized before requestData.requestId is read, and that id is then kept
        // for the tracking calls here and in the response handlers.
        final String stringData = requestData.toJsonString(getRequestId());

        requestId = requestData.requestId;
        AuthParams authParams = appContext.authProvider.getAuthParams(brandId);
        // The proactive and authenticated flags reported here are the ones computed by the request
        // data object.
        if (authParams != null) {
            AnalyticsProvider.GeneralAnalytics.INSTANCE.trackConversationRequest(authParams.getAuthType(),
                    Locale.getDefault().toString(), requestData.isProactive, requestData.isAuthenticated, requestId);
        } else {
            Logger.INSTANCE.debug(getRequestName(),
                    "getLPAuthenticationParams: getLPAuthenticationParams returns null for brand with id: " + brandId);
        }
        return stringData;
    }

    @Override
    protected String getRequestName() {
        return "NewConversationRequest";
    }

    /**
     * Must be called before the request is sent, because getData reads the field when it builds
     * the payload.
     */
    public void setDialogStartTtr(Long dialogStartTtr) {
        this.dialogStartTtr = dialogStartTtr;
    }

    @Override
    protected ResponseParser<RequestConversationResponse, NewConversationRequest> getResponseParser() {
        return new ResponseParser<RequestConversationResponse, NewConversationRequest>() {
            @Override
            public String getType() {
                return "cm.RequestConversationResponse";
            }

            @Override
            public ResponseParser parse(String type) {
                // First asks findParser for a special parser for the incoming type, and falls back
                // to this parser when there is none.
                final ResponseParser parser = findParser(type);
                if (parser != null) {
                    return parser;
                }
                return this;
            }

            @Override
            protected ResponseParser findParser(String type) {
                // A plain "StringResponse" gets its own parser here; every other type goes to the
                // base lookup.
                if (TextUtils.equals(type, "StringResponse")) {
                    return new ResponseParser<StringResponse, NewConversationRequest>() {
                        @Override
                        public String getType() {
                            return "StringResponse";
                        }

                        @Override
                        protected boolean handleResponse(StringResponse response) {
                            Logger.INSTANCE.info(getRequestName(), "Received String response (" + response.statusCode + ").");
                            // A status of 400 or more counts as a failed creation, e.g. 400 or 500
                            // logs an error and marks messages as errors. A status of 200 returns
                            // false and leaves the response reported as not handled.
                            if (response.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                                Logger.INSTANCE.error(getRequestName(), ErrorCode.ERR_000000AD,
                                        "Bad response (" + response.statusCode +
                                                ") for newConversationRequest, Changing all messages of this conversation to error state" +
                                                "\nString response: " + Logger.INSTANCE.format(response));

                                markMessagesAsError();
                                return true;
                            }
                            return false;
                        }

                        @Override
                        protected StringResponse createResponse(JSONObject object) throws JSONException {
                            return new StringResponse(object);
                        }
                    };
                }

                return super.findParser(type);
            }

            @Override
            protected void onRequestLost() {
                super.onRequestLost();
                // After a socket close, messages are marked as errors only for a conversation
                // already stored under this consumer.
                if (isConversationOwned()) {

                    Logger.INSTANCE.error(getRequestName(), ErrorCode.ERR_000000AC,
                            getRequestId() + ": Request lost (socket closed) for newConversationRequest, " +
                                    "Changing all messages of this conversation to error state");
                    markMessagesAsError();
                }
            }

            @Override
            protected boolean handleResponse(RequestConversationResponse response) {
                // The id and body text are read up front so the failure branch can report them;
                // the success branch reads the id again from the body.
                final String responseConversationId = response.getBody().conversationId;
                final String responseContent = response.getBody().toString();

                // Success means a 2xx code. For example, 201 reports success with no code or
                // content, while 409 logs an error and sends the code and body text to analytics.
                // The method returns true in both cases.
                if (response.statusCode >= 200 && response.statusCode < 300) {
                    Logger.INSTANCE.debug(getRequestName(),
                            "Succeeded, create conversation response code: " + response.statusCode);
                    logNewConversationEvent(response.getBody().conversationId, true, null, null);
                } else {
                    Logger.INSTANCE.error(getRequestName(), ErrorCode.ERR_000000AB,
                            "Error, create conversation response code: " + response.statusCode);

                    logNewConversationEvent(responseConversationId, false, response.statusCode, responseContent);
                }
                return true;
            }

            @Override
            protected RequestConversationResponse createResponse(JSONObject object) throws JSONException {
                return new RequestConversationResponse(object);
            }
        };
    }
}
