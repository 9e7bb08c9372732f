package sdk.core.messaging.agent;

/**
 * The agent of the consumer's conversation, as the host app sees it: the name it goes by.
 */
public class AgentInfo {
    private final String nickname;

    public AgentInfo(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }
}
