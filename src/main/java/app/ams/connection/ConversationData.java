package app.ams.connection;

import app.sdk.api.model.dialogs.CloseReason;
import app.sdk.api.model.dialogs.TtrType;
import app.sdk.api.model.types.DialogData;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation as it comes from the server, with its dialogs. state holds the state's name.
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
    public List<DialogData> dialogs = new ArrayList<>();

    public String getAssignedAgentId() {
        return assignedAgentId;
    }
}
