/*
 * Passes JavaScript calls to the messaging SDK facade and turns each SDK callback into a resolve
 * or reject of the caller's promise. The constructor registers a local broadcast receiver that
 * re-emits the conversation-closed action as the JavaScript event onConversationWindowClose, and
 * invalidate unregisters it. The brand and app id fields start as null, so init or logout must run
 * before the other calls. showConversation and getEngagements throw while either id is null, but
 * push registration and push handling pass on whatever is stored. One unauthenticated AuthParams
 * instance is shared by push registration, the unread count and the conversation screen.
 */
package com.fennofen.digital.evdedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JSApplicationCausedNativeException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.common.util.Strings;
import com.fennofen.digital.evdedex.support.EngagementResultMapper;
import com.fennofen.digital.evdedex.support.JsonConverter;
import com.fennofen.digital.evdedex.ui.MessagingActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.auth.AuthParams;
import app.auth.AuthType;
import app.callbacks.FailureCallback;
import app.sdk.infra.Callback;
import sdk.chat.infra.BadArgumentException;
import sdk.chat.infra.CampaignInfo;
import sdk.core.infra.ConversationViewParams;
import sdk.core.infra.InitProperties;
import sdk.core.infra.SessionType;
import sdk.core.infra.push.PushMessage;
import sdk.core.messaging.api.facade.listeners.LogoutListener;
import sdk.core.messaging.api.facade.model.UserProfile;
import sdk.core.monitoring.EngagementCallback;
import sdk.core.monitoring.EngagementFailure;
import sdk.core.monitoring.EngagementRequest;
import sdk.core.monitoring.config.MonitoringInitParams;
import sdk.core.monitoring.model.EngagementParams;
import sdk.core.monitoring.model.EngagementResponse;
import sdk.core.monitoring.model.VisitorIdentity;
import sdk.facade.SdkFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * React Native bridge module exposed to JavaScript as "EvdeDexModule". Brand and app ids are
 * kept from the last init or logout call and reused by every later call.
 */
public class RNEvdeDexModule extends ReactContextBaseJavaModule {

    private static final String TAG = RNEvdeDexModule.class.getSimpleName();
    /**
     * Handles only the conversation-closed action and emits the event with a null payload. Any
     * other action falls through the switch with no effect. The action string must match the one
     * added in getIntentFilter.
     */
    BroadcastReceiver eventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "LP_ON_CONVERSATION_FRAGMENT_CLOSED_INTENT_ACTION":
                    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onConversationWindowClose", null);

                    break;


            }
        }
    };
    /**
     * This field and mBrandId stay null until init or logout assigns them. showConversation and
     * getEngagements refuse to run while either one is null.
     */
    private String mAppId;
    private String mBrandId;
    /**
     * Created once as unauthenticated and never replaced in this class, so the SDK calls and the
     * conversation intent all get this same instance.
     */
    private AuthParams authenticationParams = new AuthParams(AuthType.UN_AUTH);


    /**
     * Lists the single action the receiver handles. An action added here without a matching case
     * in the receiver would deliver intents that are then ignored.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("LP_ON_CONVERSATION_FRAGMENT_CLOSED_INTENT_ACTION");
        return filter;
    }

    /**
     * Each module instance registers its own receiver when it is built, and invalidate is the only
     * place that removes it. The two must stay paired, or a stale receiver would keep emitting
     * duplicate events.
     */
    public RNEvdeDexModule(ReactApplicationContext reactContext) {
        super(reactContext);
        LocalBroadcastManager.getInstance(reactContext).registerReceiver(eventsReceiver, getIntentFilter());

    }

    /**
     * The host tears the module down (a reload of JavaScript, for one): the receiver goes with it.
     */
    @Override
    public void invalidate() {
        LocalBroadcastManager.getInstance(getReactApplicationContext()).unregisterReceiver(eventsReceiver);
    }

    /**
     * Reads an optional string field and returns "" instead of null when the map is null, the key
     * is missing or the value is null. For example, {firstName: null} and {} both give "".
     */
    private String getValueByKey(ReadableMap map, String key) {
        String value = "";
        if (map != null && map.hasKey(key) && !map.isNull(key)) {
            value = map.getString(key);
        }
        return value;
    }


    @Override
    public String getName() {
        return "EvdeDexModule";
    }


    @ReactMethod
    public void init(ReadableMap params, Promise promise) {

        // The ids are stored before appInstallId is checked, so an init rejected for a missing
        // appInstallId still replaces the ids stored earlier.
        mBrandId = params.getString("brandId");
        mAppId = params.getString("appId");
        // Rejects without calling the SDK, then returns so that the promise is not settled a
        // second time.
        if (!params.hasKey("appInstallId")) {
            promise.reject(new JSApplicationCausedNativeException("Please init SDK with appInstallId."));
            return;
        }
        MonitoringInitParams monitoringInitParams = new MonitoringInitParams(params.getString("appInstallId"));

        // The promise settles only through this callback: onFailure shows a toast and rejects,
        // onComplete resolves with null.
        SdkFacade.initialize(getReactApplicationContext(), new InitProperties(mBrandId, mAppId, monitoringInitParams, new FailureCallback() {
            @Override
            public void onFailure(Exception exception) {
                // The toast is shown in addition to the rejection, so JavaScript still receives
                // the exception.
                Toast.makeText(getReactApplicationContext(), "Messaging Initialization Failed", Toast.LENGTH_LONG).show();
                promise.reject(exception);
            }

            @Override
            public void onComplete() {
                Log.i(TAG, "onInitSucceed");
                promise.resolve(null);
            }
        }));


    }

    @ReactMethod
    public void logout(String brandId, String appId, Promise promise) {
        mBrandId = brandId;
        mAppId = appId;

        // Both listener outcomes resolve with null, so JavaScript cannot tell a failed logout from
        // a successful one. The stored ids are replaced before the SDK is called in either case.
        SdkFacade.logout(getReactApplicationContext(), mBrandId, mAppId, true, SessionType.ALL, new LogoutListener() {
            @Override
            public void onLogoutFailure() {
                promise.resolve(null);
            }

            @Override
            public void onLogoutSuccess() {
                promise.resolve(null);
            }
        });
    }

    @ReactMethod
    public void registerPushNotification(String token, Promise promise) {
        Log.v(TAG, "Start to register fcm token");
        // There is no id check here: before init or logout the stored ids are null, and they are
        // passed to the SDK as they are.
        SdkFacade.registerForPushNotifications(mBrandId, token, mAppId, authenticationParams, new Callback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                Log.v(TAG, "Register fcm token success");
                promise.resolve(null);
            }

            @Override
            public void onError(Exception e) {
                Log.v(TAG, "Register fcm token failed");
                promise.reject(e);
            }
        });
    }

    @ReactMethod
    public void getUnreadMessagesCount(Promise promise) {
        Log.v(TAG, "Start to get unread message number");
        // No conversation id: the count covers the brand's current conversation.
        SdkFacade.getUnreadMessageCount(null, authenticationParams, new Callback<Integer, Exception>() {
            @Override
            public void onSuccess(Integer result) {
                Log.v(TAG, "Get unread message number: " + result);
                promise.resolve(result);
            }

            @Override
            public void onError(Exception e) {
                Log.v(TAG, "Get unread message number failed");
                promise.reject(e);
            }
        });
    }

    @ReactMethod
    public void handlePushMessage(ReadableMap pushMessage, boolean inBackground, Promise promise) {

        // Flattens the JavaScript payload into string values. Each non-null value is stored as its
        // toString, so a number 3 arrives as "3.0", because the bridge hands numbers over as
        // Double. Null values stay null.
        Map<String, String> pushData = new HashMap<>();
        for (Map.Entry<String, Object> entry : pushMessage.toHashMap().entrySet()) {
           pushData.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);

        }

        PushMessage message = SdkFacade.handlePushMessage(getReactApplicationContext(), pushData, mBrandId, !inBackground);
        // null: no brand id yet, or not a push of the messaging SDK
        if (message == null) {
            promise.resolve(null);
            return;
        }

        // Copies six fields of the parsed push into a map for JavaScript. unreadMessagesCounter is
        // the only integer field.
        WritableMap resultMap = Arguments.createMap();
        resultMap.putString("message", message.getMessage());
        resultMap.putString("backendService", message.getBackendService());
        resultMap.putString("collapseKey", message.getCollapseKey());
        resultMap.putString("conversationId", message.getConversationId());
        resultMap.putString("from", message.getFrom());
        resultMap.putInt("unreadMessagesCounter", message.getCurrentUnreadMessagesCount());
        promise.resolve(resultMap);
    }

    @ReactMethod
    public void showConversation(String entryPoint, String entryLabel, ReadableMap templateParams) {
        // This method has no promise, so a missing id is reported by throwing instead of by a
        // rejection.
        if (mBrandId == null || mAppId == null) {
            throw new JSApplicationCausedNativeException("Please init SDK before start conversation");
        }

        Intent intent = new Intent(getReactApplicationContext(), MessagingActivity.class);
        intent.putExtra("app_id", mAppId);
        intent.putExtra("brand_id", mBrandId);
        intent.putExtra("auth_key", authenticationParams);

        ConversationViewParams viewParams = new ConversationViewParams(false);
        try {
            // The ids arrive as strings and are parsed, so "42" becomes 42L, and a missing key
            // gives 0. A value that is not a decimal number throws NumberFormatException, which
            // the catch below does not cover.
            Long campaignId = templateParams.hasKey("campaignId") ? Long.parseLong(templateParams.getString("campaignId")) : 0;
            Long engagementId = templateParams.hasKey("engagementId") ? Long.parseLong(templateParams.getString("engagementId")) : 0;
            String connectorId = templateParams.hasKey("connectorId") ? templateParams.getString("connectorId") : "";
            String contextId = templateParams.hasKey("contextId") ? templateParams.getString("contextId") : "";
            // Attaches the campaign and entry point details to the view parameters
            viewParams.setCampaignInfo(new CampaignInfo(campaignId, engagementId, connectorId, contextId, entryPoint, entryLabel));
            // conversationId is added only when the key is present and its value is not empty or
            // whitespace.
            if (templateParams.hasKey("conversationId") && !Strings.isEmptyOrWhitespace(templateParams.getString("conversationId"))) {
                intent.putExtra("conversationId", templateParams.getString("conversationId"));
            }
        } catch (BadArgumentException e) {
            e.printStackTrace();
        }

        // The view params go into the intent whether or not campaign info was attached.
        intent.putExtra("view_params", viewParams);
        // With no current activity the intent is dropped silently, and JavaScript gets no error.
        if (getCurrentActivity() != null) getCurrentActivity().startActivity(intent);
    }

    @ReactMethod
    public void setUserProfile(ReadableMap profile) {

        // Every field is always set, because getValueByKey turns missing keys into "".
        Log.v(TAG, profile.toString());
        // Nothing is returned and there is no promise, so JavaScript gets no confirmation that the
        // profile was set.
        SdkFacade.setUserProfile(new UserProfile.Builder()
                .setFirstName(getValueByKey(profile, "firstName"))
                .setLastName(getValueByKey(profile, "lastName"))
                .setPhoneNumber(getValueByKey(profile, "phoneNumber"))
                .setNickname(getValueByKey(profile, "nickname"))
                .setAvatarUrl(getValueByKey(profile, "avatarUrl"))
                .build());
    }


    @ReactMethod
    public void getConversationStatus(Promise promise) {
        // Resolves with the SDK's boolean open-conversation result, or rejects with its exception.
        SdkFacade.checkOpenConversations(new Callback<Boolean, Exception>() {
            @Override
            public void onSuccess(Boolean result) {
                promise.resolve(result);
            }

            @Override
            public void onError(Exception e) {
                promise.reject(e);
            }
        });
    }

    @ReactMethod
    public void getEngagements(ReadableArray pageVars, ReadableArray sessionVars, Promise promise) {
        if (mBrandId == null || mAppId == null) {
            throw new JSApplicationCausedNativeException("Please init SDK before start conversation");
        }

        // Each array starts empty and is converted in its own try block. A failed conversion
        // therefore sends an empty array for that side only, and the request still goes out.
        JSONArray pageVarsJson = new JSONArray();
        JSONArray sessionVarsJson = new JSONArray();
        try {
            pageVarsJson = JsonConverter.convertArray(pageVars);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            sessionVarsJson = JsonConverter.convertArray(sessionVars);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        EngagementParams engagementParams = new EngagementParams("", pageVarsJson, sessionVarsJson);

        // Exactly one identity, with an empty issuer and subject, is sent with the request.
        List<VisitorIdentity> identities = new ArrayList<>();
        identities.add(new VisitorIdentity("", ""));

        // On success the result is mapped to a React Native map by EngagementResultMapper. On
        // failure only the exception rejects the promise, and the EngagementFailure value is
        // dropped.
        EngagementRequest.send(getReactApplicationContext(), identities, engagementParams, new EngagementCallback() {
            @Override
            public void onSuccess(EngagementResponse engagementResult) {
                promise.resolve(EngagementResultMapper.toWritableMap(engagementResult));
            }

            @Override
            public void onError(EngagementFailure error, Exception exception) {
                promise.reject(exception);
            }
        });
    }

}
