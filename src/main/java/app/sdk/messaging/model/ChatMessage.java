/*
 * Holds one message. Its identity fields (originator, dialog, event id, type, content type,
 * encryption version) are fixed at construction, while the text, state, time, server sequence,
 * local id and metadata can change. createDiffBundle updates this message from an incoming copy
 * and returns only the changed values, keyed by EXTRA_ names. isFileType groups the types that
 * carry a file.
 */
package app.sdk.messaging.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.evdedex.infra.utils.EncryptionVersion;

import sdk.chat.api.model.message.ContentType;

/**
 * One message row: who sent it, its text, time, dialog, event id, type and state. The type and the
 * state are stored by ordinal, so new constants go at the end.
 */
public class ChatMessage {

    /**
     * isFileType tests three of these constants by name. A new file-bearing type must be added
     * there as well.
     */
    public enum MessageType {
        CONSUMER,
        CONSUMER_MASKED,
        CONSUMER_URL,
        CONSUMER_URL_MASKED,
        CONSUMER_VOICE,
        CONSUMER_FILE,
        BRAND,
        AGENT_STRUCTURED_CONTENT,
        AGENT_QUICK_REPLIES,
        SYSTEM_MASKED,
        SYSTEM_RESOLVED,
        SYSTEM_DIALOG_RESOLVED,
        UNREAD_INDICATOR,
        LOADING,
        AGENT_FILE
    }

    /**
     * createDiffBundle sends the state as its ordinal, so a receiver maps it back by position:
     * READ is 3 and ERROR is 4.
     */
    public enum MessageState {
        PENDING,
        QUEUED,
        RECEIVED,
        READ,
        ERROR
    }

    private final String originatorId;
    private String message;
    private long timeStamp;
    private final String dialogId;
    private final String eventId;
    private final MessageType messageType;
    private MessageState messageState;
    private int serverSequence;
    private final String contentType;
    private final EncryptionVersion encryptionVersion;
    /**
     * Starts at -1 and changes only through setLocalId.
     */
    private long localId = -1;
    private String metadata;

    public ChatMessage(String originatorId, String message, long timeStamp, String dialogId, String eventId,
                       MessageType messageType, MessageState messageState, EncryptionVersion encryptionVersion) {
        // This shorter form fixes the server sequence at -1 and the content type at plain text.
        this(originatorId, message, timeStamp, dialogId, eventId, messageType, messageState, -1,
                ContentType.text_plain.getValue(), encryptionVersion);
    }

    public ChatMessage(String originatorId, String message, long timeStamp, String dialogId, String eventId,
                       MessageType messageType, MessageState messageState, int serverSequence,
                       String contentType, EncryptionVersion encryptionVersion) {
        this.originatorId = originatorId;
        this.message = message;
        this.timeStamp = timeStamp;
        this.dialogId = dialogId;
        this.eventId = eventId;
        this.messageType = messageType;
        this.messageState = messageState;
        this.serverSequence = serverSequence;
        this.contentType = contentType;
        this.encryptionVersion = encryptionVersion;
    }

    public String getOriginatorId() {
        return originatorId;
    }

    public String getMessage() {
        return message;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getEventId() {
        return eventId;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public MessageState getMessageState() {
        return messageState;
    }

    public int getServerSequence() {
        return serverSequence;
    }

    public void setServerSequence(int serverSequence) {
        this.serverSequence = serverSequence;
    }

    public String getContentType() {
        return contentType;
    }

    public EncryptionVersion getEncryptionVersion() {
        return encryptionVersion;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    /**
     * Voice and file messages carry a file, the agent's as the consumer's.
     */
    public boolean isFileType() {
        return messageType == MessageType.CONSUMER_VOICE || messageType == MessageType.CONSUMER_FILE
                || messageType == MessageType.AGENT_FILE;
    }

    /**
     * Collects what differs in the incoming message (text, state, time, server sequence) and takes
     * those values into this one. An empty bundle means no change.
     */
    public Bundle createDiffBundle(ChatMessage other) {
        // The bundle exists before the null check, so a null other returns an empty bundle and
        // leaves this message untouched.
        Bundle diff = new Bundle();
        if (other == null) {
            return diff;
        }
        // Each field is overwritten before it is put, so the bundle carries the new value. Because
        // this message is changed, a second call with the same other returns an empty bundle.
        // TextUtils.equals counts two nulls as equal.
        if (!TextUtils.equals(message, other.message)) {
            message = other.message;
            diff.putString("EXTRA_MESSAGE_TEXT", message);
        }
        if (messageState != other.messageState) {
            messageState = other.messageState;
            // Example: PENDING changing to READ puts EXTRA_MESSAGE_STATE = 3.
            diff.putInt("EXTRA_MESSAGE_STATE", messageState.ordinal());
        }
        if (timeStamp != other.timeStamp) {
            timeStamp = other.timeStamp;
            // Example: 1000 against an incoming 2000 sets timeStamp to 2000 and puts 2000 under
            // EXTRA_MESSAGE_TIMESTAMP.
            diff.putLong("EXTRA_MESSAGE_TIMESTAMP", timeStamp);
        }
        if (serverSequence != other.serverSequence) {
            serverSequence = other.serverSequence;
            diff.putInt("EXTRA_MESSAGE_SERVER_SEQUENCE", serverSequence);
        }
        return diff;
    }

    @Override
    public String toString() {
        // Only the event id, dialog id, type, state, sequence and time are printed. The text,
        // originator and metadata are left out.
        return "ChatMessage{eventId=" + eventId + ", dialogId=" + dialogId + ", type=" + messageType
                + ", state=" + messageState + ", serverSequence=" + serverSequence + ", timeStamp=" + timeStamp + '}';
    }
}
