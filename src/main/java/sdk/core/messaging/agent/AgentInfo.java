package sdk.core.messaging.agent;

import android.text.TextUtils;

import app.ams.connection.UserProfile;

/**
 * The agent of the consumer's conversation, as the host app sees it: the name it goes by.
 */
public class AgentInfo {
    private final String nickname;

    public AgentInfo(String nickname) {
        this.nickname = nickname;
    }

    /**
     * The agent of the profile: its nickname, or its first name when it has none.
     */
    public static AgentInfo from(UserProfile agent) {
        return new AgentInfo(!TextUtils.isEmpty(agent.getNickname()) ? agent.getNickname() : agent.getFirstName());
    }

    public String getNickname() {
        return nickname;
    }
}
