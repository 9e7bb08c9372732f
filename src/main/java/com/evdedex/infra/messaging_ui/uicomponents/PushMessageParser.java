package com.evdedex.infra.messaging_ui.uicomponents;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Map;

import app.sdk.infra.log.Logger;
import sdk.core.infra.push.PushMessage;

/**
 * Reads a push's data as the SDK's backend sends it: message, backendService, collapseKey,
 * conversationId, from, badge (the consumer's unread count) and payload.
 */
public class PushMessageParser {

    /**
     * The push message, or null when the data is not the SDK's (it names no backend service).
     */
    public static PushMessage parse(String brandId, Context context, Map<String, String> data) {
        if (data == null || TextUtils.isEmpty(data.get("backendService"))) {
            Logger.INSTANCE.debug("PushMessageParser", "Not a messaging push for brand " + brandId);
            return null;
        }
        int unreadCount = 0;
        try {
            // numbers may come as JavaScript gives them, e.g. "3.0"
            unreadCount = data.get("badge") != null ? (int) Double.parseDouble(data.get("badge")) : 0;
        } catch (NumberFormatException e) {
            Logger.INSTANCE.warn("PushMessageParser", "Unreadable badge " + data.get("badge"));
        }
        return new PushMessage(data.get("message"), data.get("backendService"), data.get("collapseKey"),
                data.get("conversationId"), data.get("from"), unreadCount, new JSONObject(data).toString(), null,
                data.get("payload"));
    }
}
