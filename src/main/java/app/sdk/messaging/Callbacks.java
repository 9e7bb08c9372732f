package app.sdk.messaging;

import android.os.Bundle;

import com.evdedex.infra.utils.LocalBroadcast;

import app.ams.connection.UserProfile;
import app.sdk.infra.log.Logger;

/**
 * What the conversation tells its host: agent typing and agent details. The typing state also goes
 * out as the "agent_typing" local broadcast and is written to the log here; the agent's details go
 * to the host app as the LP_ON_AGENT_DETAILS_CHANGED_INTENT_ACTION local broadcast.
 */
public class Callbacks {
    private static final String TAG = "Callbacks";

    public void onAgentTyping(boolean isTyping) {
        Logger.INSTANCE.debug(TAG, "onAgentTyping: " + isTyping);
    }

    public void onAgentDetailsChanged(UserProfile agent, boolean isDialogOpen) {
        Logger.INSTANCE.debug(TAG, "onAgentDetailsChanged: " + Logger.INSTANCE.mask(agent) + ", dialog open: " + isDialogOpen);
        Bundle extras = new Bundle();
        extras.putString(e.g.a.b_2.AGENT_NICKNAME, agent != null ? agent.getNickname() : null);
        LocalBroadcast.sendBroadcast("LP_ON_AGENT_DETAILS_CHANGED_INTENT_ACTION", extras);
    }
}
