package app.sdk.messaging;

import android.os.Bundle;

import com.evdedex.infra.utils.LocalBroadcast;

import app.ams.connection.UserProfile;
import app.sdk.infra.log.Logger;
import sdk.core.messaging.BroadcastIntents;
import sdk.core.messaging.agent.AgentInfo;

/**
 * What the conversation tells its host: agent typing and agent details. The typing state also goes
 * out as the "agent_typing" local broadcast and is written to the log here. The agent's details and
 * the conversation's start, resolution and urgency go to the host app as LP_ON_* local broadcasts.
 */
public class Callbacks {
    private static final String TAG = "Callbacks";

    public void onAgentTyping(boolean isTyping) {
        Logger.INSTANCE.debug(TAG, "onAgentTyping: " + isTyping);
    }

    public void onAgentDetailsChanged(UserProfile agent, boolean isDialogOpen) {
        Logger.INSTANCE.debug(TAG, "onAgentDetailsChanged: " + Logger.INSTANCE.mask(agent) + ", dialog open: " + isDialogOpen);
        Bundle extras = new Bundle();
        extras.putString(BroadcastIntents.AGENT_NICKNAME, agent != null ? AgentInfo.from(agent).getNickname() : null);
        LocalBroadcast.sendBroadcast("LP_ON_AGENT_DETAILS_CHANGED_INTENT_ACTION", extras);
    }

    /**
     * The server opened a conversation of the consumer.
     */
    public void onConversationStarted(String conversationId) {
        sendConversationBroadcast("LP_ON_CONVERSATION_STARTED_INTENT_ACTION", conversationId, "OPEN");
    }

    /**
     * The consumer's open conversation was closed, by either side.
     */
    public void onConversationResolved(String conversationId) {
        sendConversationBroadcast("LP_ON_CONVERSATION_RESOLVED_INTENT_ACTION", conversationId, "CLOSE");
    }

    /**
     * The open conversation became urgent, or normal again.
     */
    public void onConversationMarked(boolean urgent) {
        Logger.INSTANCE.debug(TAG, "onConversationMarked: urgent " + urgent);
        LocalBroadcast.sendBroadcast(urgent ? "LP_ON_CONVERSATION_MARKED_AS_URGENT_INTENT_ACTION"
                : "LP_ON_CONVERSATION_MARKED_AS_NORMAL_INTENT_ACTION");
    }

    private void sendConversationBroadcast(String action, String conversationId, String state) {
        Logger.INSTANCE.debug(TAG, action + ": " + conversationId);
        Bundle extras = new Bundle();
        extras.putString(BroadcastIntents.CONVERSATION_ID, conversationId);
        extras.putString(BroadcastIntents.CONVERSATION_STATE, state);
        LocalBroadcast.sendBroadcast(action, extras);
    }
}
