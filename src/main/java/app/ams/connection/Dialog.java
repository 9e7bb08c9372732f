/*
 * Holds the state of one dialog inside a conversation: its ids, type, channel, open or closed
 * state, participants, TTR type, timestamps, close reason, unread count and CSAT status. It can be
 * built from defaults, from server dialog data plus conversation data, from a database cursor row,
 * or from legacy conversation data alone. The last three constructors first call the two-argument
 * one, so any field they leave unset keeps its default. After construction the fields are changed
 * through setters. The last server sequence can only grow, and two instances are equal when their
 * dialog ids match.
 */
package app.ams.connection;

import android.database.Cursor;

import app.sdk.api.model.dialogs.CloseReason;
import app.sdk.api.model.dialogs.Csat;
import app.sdk.api.model.state.DialogAction;
import app.sdk.api.model.dialogs.DialogType;
import app.sdk.api.model.dialogs.TtrType;
import app.sdk.api.model.types.Channel;
import app.sdk.api.model.types.DialogData;
import app.sdk.api.model.types.DialogParticipants;
import app.errors.ErrorCode;
import app.sdk.infra.log.LogCategory;
import app.sdk.infra.log.Logger;

public class Dialog {

    private String dialogId;
    private String conversationId;
    private long requestId;
    private DialogType dialogType;
    private Channel.ChannelType channelType;
    private DialogAction state;
    /**
     * Starts as an empty participant set so getParticipants returns a non-null value unless a
     * constructor replaces it.
     */
    private DialogParticipants participants = new DialogParticipants();
    private String targetId;
    private String brandId;
    private int lastServerSequence;
    private String assignedAgentId;
    private TtrType ttrType;
    private long startTimestamp;
    private long endTimestamp;
    private CloseReason closeReason;
    private int unreadMsgCount;
    private Csat.CsatStatus csatStatus;
    private int concurrentRequestsCounter;

    /**
     * Starts empty and has no setter, so callers change the returned object itself rather than
     * replacing it.
     */
    private DialogDetails details = new DialogDetails();
    private TargetInfo targetInfo;

    /**
     * Defaults: TTR NORMAL, last server sequence and end timestamp -1, CSAT NO_VALUE, channel
     * MESSAGING. State stays null, so isOpen, isClosed and isActive all return false until a state
     * is set.
     */
    public Dialog(String targetId, String brandId) {
        this.ttrType = TtrType.NORMAL;
        this.lastServerSequence = -1;
        this.endTimestamp = -1;
        this.csatStatus = Csat.CsatStatus.NO_VALUE;
        this.concurrentRequestsCounter = 0;
        this.closeReason = null;
        this.targetId = targetId;
        this.brandId = brandId;
        targetInfo = new TargetInfo(targetId);
        channelType = Channel.ChannelType.MESSAGING;
    }

    public Dialog(DialogData info, ConversationData conversationData) {
        this(conversationData.targetId, conversationData.brandId);
        this.state = info.isOpen ? DialogAction.OPEN : DialogAction.CLOSE;
        this.participants = info.participants;
        this.conversationId = info.conversationId;
        this.dialogId = info.dialogId;
        this.dialogType = info.dialogType;
        this.channelType = info.channelType;
        this.closeReason = info.closeReason;
        // This replaces the state derived from info.isOpen above, so info.state is the value the
        // dialog ends up with. The last server sequence and CSAT status keep their defaults here.
        this.state = info.state;

        this.requestId = conversationData.requestId;
        this.ttrType = conversationData.ttrType;
        this.assignedAgentId = conversationData.getAssignedAgentId();
        this.startTimestamp = info.startTimestamp;
        this.endTimestamp = info.endTimestamp;
        this.unreadMsgCount = conversationData.unreadMessages;
    }

    public Dialog(Cursor cursor) {
        // Each column is looked up by name on every construction, so the cursor must contain every
        // column read below.
        this(cursor.getString(cursor.getColumnIndex("target_id")),
                cursor.getString(cursor.getColumnIndex("brand_id")));

        this.conversationId = cursor.getString(cursor.getColumnIndex("conversation_id"));
        this.dialogId = cursor.getString(cursor.getColumnIndex("dialog_id"));
        this.dialogType = DialogType.parse(cursor.getString(cursor.getColumnIndex("dialog_type")));
        this.channelType = Channel.ChannelType.parse(cursor.getString(cursor.getColumnIndex("channel_type")));
        int state = cursor.getInt(cursor.getColumnIndex("state"));
        // The state is stored as the enum ordinal, so 0 maps to the first DialogAction constant.
        // Reordering the enum changes what existing rows mean, and an ordinal outside the enum
        // range throws.
        this.state = DialogAction.values()[state];

        this.requestId = cursor.getLong(cursor.getColumnIndex("request_id"));
        this.lastServerSequence = cursor.getInt(cursor.getColumnIndex("last_server_sequence"));
        this.assignedAgentId = cursor.getString(cursor.getColumnIndex("assigned_agent_id"));
        int ttrType = cursor.getInt(cursor.getColumnIndex("ttr_type"));
        // -1 in the column means no TTR type was stored, so the NORMAL default set by the
        // delegated constructor is kept.
        if (ttrType != -1) {
            this.ttrType = TtrType.values()[ttrType];
        }
        this.csatStatus = Csat.CsatStatus.fromValue(cursor.getInt(cursor.getColumnIndex("csat_status")));
        this.endTimestamp = cursor.getLong(cursor.getColumnIndex("end_timestamp"));
        int closeReason = cursor.getInt(cursor.getColumnIndex("close_reason"));
        // -1 means no close reason, leaving the field null. Any other value is used as a
        // CloseReason ordinal.
        if (closeReason != -1) {
            this.closeReason = CloseReason.values()[closeReason];
        }
        this.unreadMsgCount = cursor.getInt(cursor.getColumnIndex("unread_msg_count"));
        this.startTimestamp = cursor.getLong(cursor.getColumnIndex("start_timestamp"));
        this.concurrentRequestsCounter = cursor.getInt(cursor.getColumnIndex("concurrent_requests_counter"));
    }

    /**
     * Legacy dialog constructor, used when communicating with a legacy UMS
     *
     * @param conversationData
     */
    @Deprecated
    public Dialog(ConversationData conversationData) {
        // In this legacy form each conversation has exactly one dialog, typed MAIN, whose id is
        // derived from the conversation data rather than sent by the server.
        this(conversationData.targetId, conversationData.brandId);
        Logger.INSTANCE.warn("Dialog", ErrorCode.ERR_00000063, "The new UMS is not with us, we're communicating with a legacy UMS");

        this.conversationId = conversationData.conversationId;
        this.dialogId = DialogData.getMainDialogId(conversationData);
        this.dialogType = DialogType.MAIN;
        this.channelType = Channel.ChannelType.MESSAGING;
        this.requestId = conversationData.requestId;

        // The state is parsed from the conversation's own state value, since no separate dialog
        // data exists in this form.
        this.state = DialogAction.parse(conversationData.state);
        this.ttrType = conversationData.ttrType;

        this.assignedAgentId = conversationData.getAssignedAgentId();
        this.startTimestamp = conversationData.startTimestamp;
        this.unreadMsgCount = conversationData.unreadMessages;
        this.closeReason = conversationData.closeReason;
        this.endTimestamp = conversationData.endTimestamp;
    }

    public boolean isClosed() {
        return state == DialogAction.CLOSE;
    }

    public String getDialogId() {
        return dialogId;
    }

    /**
     * Sets dialog id
     */
    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public DialogParticipants getParticipants() {
        return participants;
    }

    public void setDialogType(DialogType type) {
        this.dialogType = type;
    }

    public DialogType getDialogType() {
        return this.dialogType;
    }

    public Channel.ChannelType getChannelType() {
        return this.channelType;
    }

    public void setChannelType(Channel.ChannelType type) {
        this.channelType = type;
    }

    public CloseReason getCloseReason() {
        return this.closeReason;
    }

    public DialogDetails getDetails() {
        return details;
    }

    public void setCloseReason(CloseReason reason) {
        this.closeReason = reason;
    }

    /**
     * Two dialogs are equal when their dialog ids match; otherwise only the same instance is
     * equal. The dialog id of this object must not be null once another Dialog is compared.
     */
    @Override
    public boolean equals(Object object) {
        boolean isSameDialog = false;
        if (object instanceof Dialog) {
            Dialog other = (Dialog) object;
            // The other dialog's id is dereferenced, so passing a Dialog whose id is null throws
            // NullPointerException, while a null id on this side just compares unequal.
            isSameDialog = other.getDialogId().equals(getDialogId());
        }

        // Falls back to identity comparison for non-Dialog arguments and for dialogs with
        // different ids.
        return isSameDialog || super.equals(object);
    }

    public long getEndTimestamp() {
        return this.endTimestamp;
    }

    public String getAssignedAgentId() {
        return assignedAgentId;
    }

    public String getBrandId() {
        return this.brandId;
    }

    public TtrType getTtrType() {
        return this.ttrType;
    }

    /**
     * Get the target information of the dialog
     *
     * @return Target Info
     */
    public TargetInfo getTargetInfo() {
        return this.targetInfo;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTtrType(TtrType ttrType) {
        Logger.INSTANCE.debug("Dialog", "Setting conversation ttr type: " + ttrType);
        this.ttrType = ttrType;
    }

    public int getLastServerSequence() {
        return lastServerSequence;
    }

    /**
     * Only moves forward. Starting from -1, a value of 10 is stored, then 7 is ignored and 12
     * replaces it. Out-of-order server sequences therefore cannot lower the value.
     */
    public void updateLastServerSequence(int lastServerSequence) {
        if (lastServerSequence > this.lastServerSequence) {
            this.lastServerSequence = lastServerSequence;
        }
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    /**
     * @return the string representation of the dialog
     */
    public String toString() {
        // Prints only the conversation id, dialog id, state and type, which keeps log lines short.
        StringBuilder builder = new StringBuilder();
        builder.append("Dialog: {");
        builder.append("conversationId: ").append(conversationId);
        builder.append(", ");
        builder.append("dialogId").append(": ").append(dialogId);
        builder.append(", ");
        builder.append("state").append(": ").append(state);
        builder.append(", ");
        builder.append("type").append(": ").append(dialogType);
        builder.append("}");
        return builder.toString();
    }

    public boolean isOpen() {
        return state == DialogAction.OPEN;
    }

    /**
     * PENDING counts as active but not as open, so isOpen and isActive differ for pending dialogs.
     */
    public boolean isActive() {
        return state == DialogAction.OPEN || state == DialogAction.PENDING;
    }

    public Csat.CsatStatus getCsatStatus() {
        Logger.INSTANCE.debug("Dialog", "isShowedCSAT:" + csatStatus);
        return csatStatus;
    }

    public void setCsatStatus(Csat.CsatStatus csatStatus) {
        Logger.INSTANCE.debug("Dialog", "setShowedCSAT:" + csatStatus);
        this.csatStatus = csatStatus;
    }

    public void setAssignedAgentId(String assignedAgentId) {
        this.assignedAgentId = assignedAgentId;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public DialogAction getState() {
        return state;
    }

    public void setState(DialogAction state) {
        // Logs only when the state actually changes, but the assignment below always runs.
        if (this.state != state) {
            Logger.INSTANCE.info("Dialog", LogCategory.DIALOGS,
                    "Changing state from '" + this.state + "' to '" + state + "' of dialog: " + this.dialogId);
        }
        this.state = state;
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }

    public int getConcurrentRequestsCounter() {
        return concurrentRequestsCounter;
    }

    public void setConcurrentRequestsCounter(int concurrentRequestsCounter) {
        this.concurrentRequestsCounter = concurrentRequestsCounter;
    }
}
