package app.ams.connection;

import app.sdk.api.model.dialogs.CloseReason;
import app.sdk.api.model.dialogs.TtrType;
import app.sdk.api.model.types.DialogData;
import sdk.core.api.model.conversation.CsatInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation as it comes from the server, with its dialogs. state holds the state's name;
 * csatShowStatus tells whether the consumer answered its survey (SHOWN).
 */
public class ConversationData {
    public String brandId;
    public String targetId;
    public String conversationId;
    public String state;
    public TtrType ttrType = TtrType.NORMAL;
    public CloseReason closeReason;
    public long requestId;
    public long startTimestamp;
    public long endTimestamp = -1;
    public int unreadMessages = -1;
    public String assignedAgentId;
    public CsatInfo.ShowStatus csatShowStatus = CsatInfo.ShowStatus.NO_VALUE;
    public List<DialogData> dialogs = new ArrayList<>();

    public String getAssignedAgentId() {
        return assignedAgentId;
    }
}
