package e.g.a;

import android.content.Intent;

import sdk.core.messaging.agent.AgentInfo;

/**
 * Reads the SDK's LP_ON_* broadcasts to the host app: the agent's details, and the conversation
 * they tell of.
 */
public class b_2 {
    public static final String AGENT_NICKNAME = "agent_nickname";
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String CONVERSATION_STATE = "conversation_state";

    public static AgentInfo a(Intent intent) {
        return new AgentInfo(intent.getStringExtra(AGENT_NICKNAME));
    }

    public static e.g.a.f.a b(Intent intent) {
        return new e.g.a.f.a(intent.getStringExtra(CONVERSATION_ID), intent.getStringExtra(CONVERSATION_STATE));
    }
}
