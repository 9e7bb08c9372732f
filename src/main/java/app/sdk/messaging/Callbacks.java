package app.sdk.messaging;

import app.ams.connection.UserProfile;
import app.sdk.infra.log.Logger;

/**
 * What the conversation tells its host: agent typing and agent details. The typing state also goes
 * out as the "agent_typing" local broadcast; here both are written to the log.
 */
public class Callbacks {
    private static final String TAG = "Callbacks";

    public void onAgentTyping(boolean isTyping) {
        Logger.INSTANCE.debug(TAG, "onAgentTyping: " + isTyping);
    }

    public void onAgentDetailsChanged(UserProfile agent, boolean isDialogOpen) {
        Logger.INSTANCE.debug(TAG, "onAgentDetailsChanged: " + Logger.INSTANCE.mask(agent) + ", dialog open: " + isDialogOpen);
    }
}
