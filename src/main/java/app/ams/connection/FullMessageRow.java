/*
 * Wraps a ChatMessage together with the agent's nickname and avatar and, for file messages, a
 * FileMessage, forming one displayable row. Rows come either from a database cursor, which
 * decrypts the agent fields on the way, or from static factories. The factories build synthetic
 * rows (quick replies, unread indicator, loading) with a negative server sequence and a local id
 * of -1. compareRows orders and deduplicates rows. diffBundle reports what changed between this
 * row and an incoming one and updates this row in place, so a later diff starts from the merged
 * state.
 */
package app.ams.connection;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.evdedex.infra.utils.EventIds;
import com.evdedex.infra.utils.EncryptionVersion;

import app.sdk.infra.log.Logger;
import app.sdk.messaging.model.ChatMessage;
import sdk.core.infra.resources.R;
import sdk.core.infra.crypto.TextEncryption;

public class FullMessageRow {
    private ChatMessage messagingChatMessage;

    private String agentNickName;

    private String agentAvatar;

    /**
     * Filled for file messages.
     */
    private FileMessage fileMessage;

    /**
     * Creates a row from the cursor,
     * with {@link FileMessage} filled for file messages
     */
    public FullMessageRow(Cursor cursor) {
        // The cursor must already be positioned on a row and must contain every column read here.
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String originatorId = cursor.getString(cursor.getColumnIndex("originatorId"));
        String text = cursor.getString(cursor.getColumnIndex("text"));
        long timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));

        int messageType = cursor.getInt(cursor.getColumnIndex("type"));
        // The stored ints are enum ordinals, so the order of the MessageType and MessageState
        // constants must not change. A value outside the range throws
        // ArrayIndexOutOfBoundsException.
        ChatMessage.MessageType messageTypeEnum = ChatMessage.MessageType.values()[messageType];

        int messageStatus = cursor.getInt(cursor.getColumnIndex("status"));
        ChatMessage.MessageState messageStatusEnum = ChatMessage.MessageState.values()[messageStatus];

        String dialogId = cursor.getString(cursor.getColumnIndex("dialogId"));
        String eventId = cursor.getString(cursor.getColumnIndex("eventId"));
        int serverSequence = cursor.getInt(cursor.getColumnIndex("serverSequence"));
        int messageEncryption = cursor.getInt(cursor.getColumnIndex("message_encryptVer"));
        int userEncryption = cursor.getInt(cursor.getColumnIndex("user_encryptVer"));

        // Decrypt agent details
        agentAvatar = cursor.getString(cursor.getColumnIndex("profileImage"));
        // The agent fields are decrypted with the user encryption version, while the message text
        // goes to ChatMessage with its own message encryption version.
        agentAvatar = TextEncryption.decrypt(EncryptionVersion.fromInt(userEncryption), agentAvatar);
        agentNickName = cursor.getString(cursor.getColumnIndex("nickname"));
        agentNickName = TextEncryption.decrypt(EncryptionVersion.fromInt(userEncryption), agentNickName);

        messagingChatMessage = new ChatMessage(originatorId, text, timeStamp, dialogId, eventId, messageTypeEnum, messageStatusEnum, EncryptionVersion.fromInt(messageEncryption));
        messagingChatMessage.setServerSequence(serverSequence);
        messagingChatMessage.setLocalId(id);

        // FileMessage.fromCursor reads from this same cursor row, so the cursor must not move
        // before this point.
        if (messagingChatMessage.isFileType()) {
            this.fileMessage = FileMessage.fromCursor(cursor);
        }
    }

    /**
     * agentNickName is left null here; it can be filled later through setAgentNickName.
     */
    public FullMessageRow(ChatMessage messagingChatMessage, String agentAvatar, FileMessage fileMessage) {
        this.messagingChatMessage = messagingChatMessage;
        this.agentAvatar = agentAvatar;
        this.fileMessage = fileMessage;
    }

    public static FullMessageRow createAgentQuickReplyMessage(String quickRepliesJson, long lastTimeStamp,String dialogId) {
        // Timestamp one millisecond after the last message
        String originatorId = null;
        String message = quickRepliesJson;
        // The timestamp is one millisecond past the last one so the row sorts as newer. For
        // example, a last timestamp of 1000 gives 1001, which compareRows reports as 1 against
        // that message.
        long lastModifiedTimeStamp = lastTimeStamp + 1;
        ChatMessage.MessageType messageType = ChatMessage.MessageType.AGENT_QUICK_REPLIES;
        ChatMessage.MessageState messageState = ChatMessage.MessageState.READ;
        // A fresh event id keeps the quick-reply row from matching an existing row by event id in
        // compareRows.
        String cid =  EventIds.newEventId();
        ChatMessage msgObj = new ChatMessage(originatorId, message, lastModifiedTimeStamp, dialogId, cid, messageType, messageState, EncryptionVersion.NONE);

        // Fixed sequence for agent quick replies rows
        int suggestedReplySequence = -6;
        msgObj.setServerSequence(suggestedReplySequence);

        // A local id of -1 never satisfies the positive-id check in compareRows, so two synthetic
        // rows are not matched by id.
        msgObj.setLocalId(-1L);

        FullMessageRow fullMessageRow = new FullMessageRow(msgObj, null, null);
        Logger.INSTANCE.debug("FullMessageRow", "generateAgentQuickReplyMessage: add the quick replies json to the message");
        return fullMessageRow;
    }

    public static FullMessageRow createUnreadIndicatorMessage(Context context, int numberOfUnreadMessages, long generatedTimeStamp) {
       // The plural variant is chosen by the count and then formatted with that same count. For
       // example, 3 picks the variant for three and inserts 3 into it.
       String message = String.format(context.getResources().getQuantityString(R.plurals.unread_messages, numberOfUnreadMessages), numberOfUnreadMessages);
        ChatMessage.MessageType msgType = ChatMessage.MessageType.UNREAD_INDICATOR;
        ChatMessage.MessageState messageInitialState = ChatMessage.MessageState.RECEIVED;
        // Because both the dialog and event ids are empty strings, two unread-indicator rows have
        // equal event ids and compare as the same row.
        ChatMessage msgObj = new ChatMessage(null, message, generatedTimeStamp, "", "", msgType, messageInitialState, EncryptionVersion.NONE);
        // compareRows skips server-sequence matching when the sequence is -1, so this row matches
        // others only by event id.
        int unreadIndicatorSequence = -1;
        msgObj.setServerSequence(unreadIndicatorSequence);
        msgObj.setLocalId(-1L);
        return new FullMessageRow(msgObj, null, null);
    }

    public static FullMessageRow createLoadingMessage(long generatedTimeStamp, String message) {
        ChatMessage.MessageType msgType = ChatMessage.MessageType.LOADING;
        ChatMessage.MessageState messageInitialState = ChatMessage.MessageState.RECEIVED;
        ChatMessage msgObj = new ChatMessage(null, message, generatedTimeStamp, "", "", msgType, messageInitialState, EncryptionVersion.NONE);
        int loadingSequence = -1;
        msgObj.setServerSequence(loadingSequence);
        msgObj.setLocalId(-1L);
        return new FullMessageRow(msgObj, null, null);
    }

    public static FullMessageRow createLoadingMessageWithText(Context context, long generatedTimeStamp, boolean textVisibility) {
        // When the text is hidden, the loading row carries empty text.
        String message = (textVisibility) ? context.getString(R.string.loading_message) : "";
        return createLoadingMessage(generatedTimeStamp, message);
    }

    public static Bundle createTextBundle(Context context) {
        Bundle textBundle = new Bundle();
        // Uses the same key as toBundle, so consumers read loading text and row text the same way.
        textBundle.putString("EXTRA_MESSAGE_TEXT", context.getString(R.string.loading_message));
        return textBundle;
    }

    /**
     * Create {@link Bundle} from {@link FullMessageRow}
     *
     * @param row the {@link FullMessageRow} row
     * @return the {@link FullMessageRow} as {@link Bundle}
     */
    public static Bundle toBundle(FullMessageRow row) {
        Bundle rowBundle = new Bundle();

        // Only the message text is carried; the agent fields and file data are left out.
        rowBundle.putString("EXTRA_MESSAGE_TEXT", row.getMessagingChatMessage().getMessage());
        return rowBundle;
    }

    public String getAgentAvatar() {
        return agentAvatar;
    }

    public String getAgentNickName() {
        return agentNickName;
    }

    public FileMessage getFileMessage() {
        return fileMessage;
    }

    public ChatMessage getMessagingChatMessage() {
        return messagingChatMessage;
    }

    /**
     * Returns 0 when both rows are the same message, 1 when this row is newer and -1 otherwise.
     * The checks run in that order, so an identity match wins over timestamps.
     */
    public int compareRows(FullMessageRow msgRow) {
        boolean isSameId = this.messagingChatMessage.getLocalId() == msgRow.messagingChatMessage.getLocalId();
        boolean isSameServerSequence = (this.messagingChatMessage.getServerSequence() == msgRow.getMessagingChatMessage().getServerSequence() & this.messagingChatMessage.getServerSequence() != -1);
        boolean isSameDialogId = TextUtils.equals(this.messagingChatMessage.getDialogId(), msgRow.getMessagingChatMessage().getDialogId());
        boolean isSameEventId = TextUtils.equals(this.messagingChatMessage.getEventId(), msgRow.getMessagingChatMessage().getEventId());
        boolean isPassingInTime = this.messagingChatMessage.getTimeStamp() > msgRow.getMessagingChatMessage().getTimeStamp();

        // Matching local ids count only when the larger id is positive. Two synthetic rows with -1
        // therefore fall through to the event-id and sequence checks.
        boolean messagesAreEqual = isSameId && (Math.max(this.messagingChatMessage.getLocalId(), msgRow.messagingChatMessage.getLocalId()) > 0);

        if (messagesAreEqual) {
            return 0;
        } else if (isSameEventId || (isSameServerSequence && isSameDialogId)) {
            // Same message
            return 0;
        } else if (isPassingInTime) {
            // Newer message
            return 1;
        } else {
            // Older message
            return -1;
        }
    }

    public void setAgentAvatar(String agentAvatar) {
        this.agentAvatar = agentAvatar;
    }

    public void setAgentNickName(String agentNickName) {
        this.agentNickName = agentNickName;
    }

    public void setFileMessage(FileMessage fileMessage) {
        this.fileMessage = fileMessage;
    }

    /**
     * Returns the changed values merged into one Bundle, or null when nothing changed. As a side
     * effect it copies the incoming file message and avatar into this row.
     */
    public Bundle diffBundle(FullMessageRow inFullMessageRow) {

        Bundle diffBundle = new Bundle();
        // messagingChatMessage bundle
        Bundle messagingChatMessageDiffBundle = this.messagingChatMessage.createDiffBundle(inFullMessageRow.getMessagingChatMessage());
        diffBundle.putAll(messagingChatMessageDiffBundle);

        // file message bundle
        if (this.fileMessage != null) {
            Bundle fileMessageDiffBundle = this.fileMessage.createDiffBundle(inFullMessageRow.getFileMessage());
            diffBundle.putAll(fileMessageDiffBundle);
        } else {
            // No file message before - take all of the new one
            if (inFullMessageRow.getFileMessage() != null) {
                diffBundle.putAll(inFullMessageRow.getFileMessage().toBundle());
                this.fileMessage = inFullMessageRow.getFileMessage();
            }
        }

        // Avatar URL bundle
        if (!TextUtils.equals(this.agentAvatar, inFullMessageRow.getAgentAvatar())) {

            this.agentAvatar = inFullMessageRow.getAgentAvatar();

            diffBundle.putString("EXTRA_AGENT_AVATAR", this.agentAvatar);
        }

        // Returning null tells the caller there is nothing to update, rather than handing over an
        // empty bundle.
        if (diffBundle.isEmpty()) {
            diffBundle = null;
        }

        return diffBundle;
    }

    @Override
    public String toString() {
        return "FullMessageRow{" +
               "messagingChatMessage=" + messagingChatMessage +
               ", agentAvatar='" + agentAvatar + '\'' +
               ", agentNickName='" + agentNickName + '\'' +
               ", fileMessage=" + fileMessage +
               '}';
    }
}
