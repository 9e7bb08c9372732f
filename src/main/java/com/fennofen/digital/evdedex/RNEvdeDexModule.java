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
import com.google.android.gms.common.util.n_2;
import com.fennofen.digital.evdedex.support.EngagementResultMapper;
import com.fennofen.digital.evdedex.support.JsonConverter;
import com.fennofen.digital.evdedex.ui.MessagingActivity;

import e.g.b.b_2;
import e.g.b.d_2;
import e.g.b.g_2;
import e.g.b.j0.f_2;
import e.g.b.j_2;
import e.g.b.p;
import e.g.b.r;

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
     * Forwards the conversation-closed broadcast to JavaScript as "onConversationWindowClose" with
     * no payload. Any other action is ignored.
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
    private String mAppId;
    private String mBrandId;
    /**
     * Starts as UN_AUTH and is never reassigned here, so push registration, unread count and
     * conversations all share this value.
     */
    private e.g.b.x.a authenticationParams = new e.g.b.x.a(e.g.b.x.b_2.UN_AUTH);


    /**
     * Must list every action the receiver's switch handles, or that case never fires.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("LP_ON_CONVERSATION_FRAGMENT_CLOSED_INTENT_ACTION");
        return filter;
    }

    public RNEvdeDexModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Hands over the receiver and its filter at construction, so it is in place before any
        // JavaScript call arrives.
        c.p.a.a.b(reactContext).c(eventsReceiver, getIntentFilter());

    }

    /**
     * Returns "" rather than null when the map is null, the key is missing or the value is JSON
     * null.
     */
    private String getValueBykey(ReadableMap templateParams, String key) {
        String value = "";
        if (templateParams != null && templateParams.hasKey(key) && !templateParams.isNull(key)) {
            value = templateParams.getString(key);
        }
        return value;
    }


    @Override
    public String getName() {
        return "EvdeDexModule";
    }


    @ReactMethod
    public void init(ReadableMap params, Promise promise) {

        // The ids are stored before appInstallId is checked, so a rejected call still overwrites
        // them.
        mBrandId = params.getString("brandId");
        mAppId = params.getString("appId");
        // appInstallId is required. Without it the promise is rejected and the SDK call is
        // skipped.
        if (!params.hasKey("appInstallId")) {
            promise.reject(new JSApplicationCausedNativeException("Please init SDK with appInstallId."));
            return;
        }
        p appInstallId = new p(params.getString("appInstallId"));

        // The promise settles only through this callback: a() shows a toast and rejects, b()
        // resolves with null.
        e.g.f.y0.b.c_2.k(getReactApplicationContext(), new j_2(mBrandId, mAppId, appInstallId, new e.g.b.y.c_2() {
            @Override
            public void a(Exception exception) {
                Toast.makeText(getReactApplicationContext(), "Messaging Initialization Failed", Toast.LENGTH_LONG).show();
                promise.reject(exception);
            }

            @Override
            public void b() {
                Log.i(TAG, "onInitSucceed");
                promise.resolve(null);
            }
        }));


    }

    @ReactMethod
    public void logout(String brandId, String appId, Promise promise) {
        mBrandId = brandId;
        mAppId = appId;

        // Both callbacks resolve, so JavaScript sees logout as succeeding on either path.
        e.g.f.y0.b.c_2.o(getReactApplicationContext(), mBrandId, mAppId, true, r.ALL, new e.g.f.y0.b.d.a() {
            @Override
            public void a() {
                promise.resolve(null);
            }

            @Override
            public void b() {
                promise.resolve(null);
            }
        });
    }

    @ReactMethod
    public void registerPushNotification(String token, Promise promise) {
        Log.v(TAG, "Start to register fcm token");
        // Uses the ids from the last init or logout. Before either call they are null.
        e.g.f.y0.b.c_2.s(mBrandId, mAppId, token, authenticationParams, new g_2<Void, Exception>() {
            @Override
            public void a(Void result) {
                Log.v(TAG, "Register fcm token success");
                promise.resolve(null);
            }

            @Override
            public void b(Exception e) {
                Log.v(TAG, "Register fcm token failed");
                promise.reject(e);
            }
        });
    }

    @ReactMethod
    public void getUnreadMessagesCount(Promise promise) {
        Log.v(TAG, "Start to get unread message number");
        e.g.f.y0.b.c_2.i(mAppId, authenticationParams, new g_2<Integer, Exception>() {
            @Override
            public void a(Integer result) {
                Log.v(TAG, "Get unread message number: " + result);
                promise.resolve(result);
            }

            @Override
            public void b(Exception e) {
                Log.v(TAG, "Get unread message number failed");
                promise.reject(e);
            }
        });
    }

    @ReactMethod
    public void handlePushMessage(ReadableMap pushMessage, boolean inBackground, Promise promise) {

        // Values are flattened with toString(), so JavaScript numbers arrive as doubles in text
        // form; for example, 3 becomes "3.0".
        Map<String, String> pushMessageWritableMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : pushMessage.toHashMap().entrySet()) {
           pushMessageWritableMap.put(entry.getKey(), entry.getValue().toString());

        }

        // Resolves synchronously from the returned object; no callback is involved.
        f_2 message = e.g.f.y0.b.c_2.j(getReactApplicationContext(), pushMessageWritableMap, mBrandId, inBackground);

        WritableMap resultMap = Arguments.createMap();
        resultMap.putString("message", message.i());
        resultMap.putString("backendService", message.b());
        resultMap.putString("collapseKey", message.d());
        resultMap.putString("conversationId", message.e());
        resultMap.putString("from", message.g());
        resultMap.putInt("unreadMessagesCounter", message.f());
        promise.resolve(resultMap);
    }

    /**
     * Throws to JavaScript rather than using a promise when init has not set both ids.
     */
    @ReactMethod
    public void showConversation(String entryPoint, String entryLabel, ReadableMap templateParams) {
        if (mBrandId == null || mAppId == null) {
            throw new JSApplicationCausedNativeException("Please init SDK before start conversation");
        }

        Intent intent = new Intent(getCurrentActivity(), MessagingActivity.class);
        intent.putExtra("app_id", mAppId);
        intent.putExtra("brand_id", mBrandId);
        intent.putExtra("auth_key", authenticationParams);

        d_2 viewParams = new d_2(false);
        try {
            // Ids arrive as decimal strings, so "12345" becomes 12345L. A missing id defaults to
            // 0, and a missing connectorId or contextId defaults to "".
            Long campaignId = templateParams.hasKey("campaignId") ? Long.parseLong(templateParams.getString("campaignId")) : 0;
            Long engagementId = templateParams.hasKey("engagementId") ? Long.parseLong(templateParams.getString("engagementId")) : 0;
            String connectorId = templateParams.hasKey("connectorId") ? templateParams.getString("connectorId") : "";
            String contextId = templateParams.hasKey("contextId") ? templateParams.getString("contextId") : "";
            // Attaches the campaign and entry point details to the view parameters
            viewParams.h(new b_2(campaignId, engagementId, connectorId, contextId, entryPoint, entryLabel));
            // conversationId is added only when the key is present and n_2.a returns false for its
            // value.
            if (templateParams.hasKey("conversationId") && !n_2.a(templateParams.getString("conversationId"))) {
                intent.putExtra("conversationId", templateParams.getString("conversationId"));
            }
        } catch (e.g.b.a e) {
            e.printStackTrace();
        }

        intent.putExtra("view_params", viewParams);
        // With no current activity, nothing is started and the call returns silently.
        if (getCurrentActivity() != null) getCurrentActivity().startActivity(intent);
    }

    @ReactMethod
    public void setUserProfile(ReadableMap templateParams) {

        // Every field is always set, because getValueBykey turns missing keys into "".
        Log.v(TAG, templateParams.toString());
        // Builder setters in order: first name, last name, phone number, nickname, avatar URL
        e.g.f.y0.b.c_2.w(new e.g.f.y0.b.f.a.a_2()
                .c(getValueBykey(templateParams, "firstName"))
                .d(getValueBykey(templateParams, "lastName"))
                .f(getValueBykey(templateParams, "phoneNumber"))
                .e(getValueBykey(templateParams, "nickname"))
                .b(getValueBykey(templateParams, "avatarUrl"))
                .a());
    }


    @ReactMethod
    public void getConversationStatus(Promise promise) {
        e.g.f.y0.b.c_2.c(new g_2<Boolean, Exception>() {
            @Override
            public void a(Boolean result) {
                promise.resolve(result);
            }

            @Override
            public void b(Exception e) {
                promise.reject(e);
            }
        });
    }

    /**
     * Throws when init has not run. If either array fails to convert, it stays empty and the call
     * continues.
     */
    @ReactMethod
    public void getEngagements(ReadableArray pageVars, ReadableArray sessionVars, Promise promise) {
        if (mBrandId == null || mAppId == null) {
            throw new JSApplicationCausedNativeException("Please init SDK before start conversation");
        }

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

        e.g.g.h.b_2 request = new e.g.g.h.b_2("", pageVarsJson, sessionVarsJson);

        // Exactly one visitor, with empty strings, is sent with the request.
        e.g.g.f.c_2 visitor = new e.g.g.f.c_2("", "");
        List<e.g.g.f.c_2> visitors = new ArrayList<>();
        visitors.add(visitor);

        e.g.g.h.c.a.a(getReactApplicationContext(), visitors, request, new e.g.g.h.d.a() {
            @Override
            public void a(e.g.g.h.e.a engagementResult) {
                promise.resolve(EngagementResultMapper.toWritableMap(engagementResult));
            }

            @Override
            public void d(e.g.g.h.d.c_2 error, Exception exception) {
                // Only the exception is passed on; the error object is dropped.
                promise.reject(exception);
            }
        });
    }

}
