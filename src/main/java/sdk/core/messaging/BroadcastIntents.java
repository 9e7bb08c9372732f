package sdk.core.messaging;

import android.content.Intent;

import sdk.core.messaging.agent.AgentInfo;
import sdk.core.messaging.model.ConversationInfo;

/**
 * Reads the SDK's LP_ON_* broadcasts to the host app: the agent's details, and the conversation
 * they tell of.
 */
public class BroadcastIntents {
    public static final String AGENT_NICKNAME = "agent_nickname";
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String CONVERSATION_STATE = "conversation_state";

    public static AgentInfo getAgentInfo(Intent intent) {
        return new AgentInfo(intent.getStringExtra(AGENT_NICKNAME));
    }

    public static ConversationInfo getConversationInfo(Intent intent) {
        return new ConversationInfo(intent.getStringExtra(CONVERSATION_ID), intent.getStringExtra(CONVERSATION_STATE));
    }
}
