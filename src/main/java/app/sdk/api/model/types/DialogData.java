package app.sdk.api.model.types;

import app.ams.connection.ConversationData;
import app.sdk.api.model.dialogs.CloseReason;
import app.sdk.api.model.dialogs.DialogType;
import app.sdk.api.model.state.DialogAction;

/**
 * One dialog as it comes from the server.
 */
public class DialogData {
    public String dialogId;
    public String conversationId;
    public DialogType dialogType;
    public Channel.ChannelType channelType;
    public DialogAction state;
    public boolean isOpen;
    public DialogParticipants participants = new DialogParticipants();
    public CloseReason closeReason;
    public long startTimestamp;
    public long endTimestamp;
    /** The dialog's last sequence when the server sent it (-1: not given). */
    public int lastSequence = -1;

    /**
     * The main dialog of a conversation has the conversation's id, as migrated dialogs do.
     */
    public static String getMainDialogId(ConversationData conversationData) {
        return conversationData.conversationId;
    }
}
