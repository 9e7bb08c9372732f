package app.ams.connection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.a0;
import com.evdedex.infra.utils.i_2;

import app.commands.SendMessageCommand;
import app.db.DatabaseHelper;
import app.db.DbOperationExecutor;
import app.db.operations.DeleteOperation;
import app.db.operations.InsertOperation;
import app.db.operations.UpdateOperation;
import app.sdk.infra.log.Logger;
import app.sdk.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;
import sdk.chat.api.model.event.PushEvent;
import sdk.chat.api.model.message.ContentType;
import sdk.chat.api.request.ChatStateMessage;
import sdk.chat.messaging.model.ConversationEvent;
import sdk.chat.messaging.model.MessageStatus;
import sdk.core.infra.db.DataCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message store, over the messages table. Reads and writes that callers chain are DataCommands
 * run on the database thread. Welcome messages live in their own dialog: the welcome message has
 * server sequence -4 and the outbound campaign message -5.
 */
public class MessagesManager {
    private static final String TAG = "MessagesManager";
    private static final String TABLE = "messages";
    private static final String WELCOME_DIALOG_ID = "KEY_WELCOME_DIALOG_ID";
    private static final int WELCOME_SEQUENCE = -4;
    private static final int OUTBOUND_SEQUENCE = -5;

    private final DatabaseHelper database;
    private final DbOperationExecutor executor;
    private final MessagingController controller;
    private final String brandId;
    private final Map<String, UserProfile> agentProfiles = new ConcurrentHashMap<>();

    /**
     * Publish requests waiting for their reply. notificationManager is the same object.
     */
    public final PendingRequests pendingRequests = new PendingRequests();
    public final PendingRequests notificationManager = pendingRequests;

    public MessagesManager(DatabaseHelper database, MessagingController controller, String brandId) {
        this.database = database;
        this.executor = new DbOperationExecutor(database);
        this.controller = controller;
        this.brandId = brandId;
    }

    /**
     * Stores the message and gives its row id; the message gets it as its local id. With
     * addAsUnread, a received message also counts as unread in its dialog.
     */
    public DataCommand<Long> addMessage(ChatMessage message, boolean addAsUnread) {
        return new DataCommand<>(() -> {
            long[] rowId = {-1};
            InsertOperation insert = new InsertOperation(toValues(message));
            insert.setListener(id -> rowId[0] = id);
            executor.execute(TABLE, Collections.singletonList(insert));
            message.setLocalId(rowId[0]);
            if (addAsUnread && message.getMessageState() == ChatMessage.MessageState.RECEIVED) {
                database.getWritableDatabase().execSQL(
                        "update dialogs set unread_msg_count = max(unread_msg_count, 0) + 1 where dialog_id = ?",
                        new Object[]{message.getDialogId()});
            }
            return rowId[0];
        });
    }

    /**
     * A failed conversation request: the messages waiting in the dialogs opened for that request
     * turn to ERROR. Gives the number of messages changed.
     */
    public DataCommand<Integer> addMessage(ConversationEvent event, boolean addAsUnread) {
        return new DataCommand<>(() -> {
            ContentValues values = new ContentValues();
            values.put("status", ChatMessage.MessageState.ERROR.ordinal());
            return database.getWritableDatabase().update(TABLE, values,
                    "status = ? and dialogId in (select dialog_id from dialogs where request_id = ?)",
                    new String[]{String.valueOf(ChatMessage.MessageState.PENDING.ordinal()), String.valueOf(event.requestId)});
        });
    }

    /**
     * The messages still waiting for a reply that a closed socket can no longer give (PENDING)
     * turn to ERROR. Gives the number of messages changed.
     */
    public DataCommand<Integer> failPendingMessages() {
        return new DataCommand<>(() -> {
            ContentValues values = new ContentValues();
            values.put("status", ChatMessage.MessageState.ERROR.ordinal());
            return database.getWritableDatabase().update(TABLE, values, "status = ?",
                    new String[]{String.valueOf(ChatMessage.MessageState.PENDING.ordinal())});
        });
    }

    /**
     * Applies at once, on the calling thread.
     */
    public void updateMessageState(String eventId, ChatMessage.MessageState state) {
        ContentValues values = new ContentValues();
        values.put("status", state.ordinal());
        database.getWritableDatabase().update(TABLE, values, "eventId = ?", new String[]{eventId});
    }

    /**
     * Sets the message's time to now and gives the new time.
     */
    public DataCommand<Long> updateMessageTime(String eventId) {
        return new DataCommand<>(() -> {
            long now = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("timeStamp", now);
            database.getWritableDatabase().update(TABLE, values, "eventId = ?", new String[]{eventId});
            return now;
        });
    }

    /**
     * Every message of the dialog takes the status's state.
     */
    public void updateMessageStatus(String dialogId, MessageStatus.Type status) {
        ChatMessage.MessageState state = ChatMessage.MessageState.valueOf(status.name());
        new DataCommand<>(() -> {
            ContentValues values = new ContentValues();
            values.put("status", state.ordinal());
            return database.getWritableDatabase().update(TABLE, values, "dialogId = ?", new String[]{dialogId});
        }).execute();
    }

    /**
     * The server accepted the message under this sequence.
     */
    public void setEventSequence(String eventId, int sequence) {
        new DataCommand<>(() -> {
            ContentValues values = new ContentValues();
            values.put("serverSequence", sequence);
            return database.getWritableDatabase().update(TABLE, values, "eventId = ?", new String[]{eventId});
        }).execute();
    }

    /**
     * Keeps the highest server sequence seen in the dialog.
     */
    public void updateSequence(String dialogId, int sequence) {
        new DataCommand<>(() -> {
            database.getWritableDatabase().execSQL(
                    "update dialogs set last_server_sequence = ? where dialog_id = ? and last_server_sequence < ?",
                    new Object[]{sequence, dialogId, sequence});
            return null;
        }).execute();
    }

    /**
     * Stores what the server pushed on the dialog, on the calling thread. A message already stored
     * (the consumer's own, sent from here) takes its server sequence and, while still on its way
     * (pending, queued or failed), is delivered: RECEIVED. Any other message is added, the
     * agent's counting as unread. An accept status marks the other side's messages of its
     * sequences READ (read or viewed) or RECEIVED (accepted); a message read stays read.
     */
    public void addEvents(Dialog2 dialog, List<PushEvent> events) {
        String consumerId = controller.consumers.getConsumerId(dialog.getBrandId());
        SQLiteDatabase db = database.getWritableDatabase();
        for (PushEvent event : events) {
            ChatStateMessage.ChatStateEventType type = event.content.type;
            if (type == ChatStateMessage.ChatStateEventType.AcceptStatusEvent && !event.content.sequenceList.isEmpty()) {
                boolean read = "READ".equals(event.content.status) || "VIEWED".equals(event.content.status);
                if (!read && !"ACCEPT".equals(event.content.status)) {
                    continue;
                }
                List<Object> args = new ArrayList<>();
                args.add((read ? ChatMessage.MessageState.READ : ChatMessage.MessageState.RECEIVED).ordinal());
                args.add(dialog.getDialogId());
                args.add(String.valueOf(event.originatorId));
                args.add(ChatMessage.MessageState.READ.ordinal());
                args.addAll(event.content.sequenceList);
                db.execSQL("update messages set status = ? where dialogId = ? and originatorId is not ? and status != ?"
                        + " and serverSequence in (" + TextUtils.join(",", Collections.nCopies(event.content.sequenceList.size(), "?"))
                        + ")", args.toArray());
            } else if ((type == ChatStateMessage.ChatStateEventType.ContentEvent
                    || type == ChatStateMessage.ChatStateEventType.RichContentEvent) && event.eventId != null) {
                ContentValues values = new ContentValues();
                values.put("serverSequence", event.sequence);
                if (db.update(TABLE, values, "eventId = ?", new String[]{event.eventId}) > 0) {
                    values.put("status", ChatMessage.MessageState.RECEIVED.ordinal());
                    db.update(TABLE, values, "eventId = ? and status in (?, ?, ?)", new String[]{event.eventId,
                            String.valueOf(ChatMessage.MessageState.PENDING.ordinal()),
                            String.valueOf(ChatMessage.MessageState.QUEUED.ordinal()),
                            String.valueOf(ChatMessage.MessageState.ERROR.ordinal())});
                    continue;
                }
                boolean own = TextUtils.equals(event.originatorId, consumerId);
                ChatMessage.MessageType messageType = own ? ChatMessage.MessageType.CONSUMER
                        : type == ChatStateMessage.ChatStateEventType.RichContentEvent
                        ? ChatMessage.MessageType.AGENT_STRUCTURED_CONTENT : ChatMessage.MessageType.BRAND;
                ChatMessage message = new ChatMessage(event.originatorId, event.content.message, i_2.a(event.serverTimestamp),
                        dialog.getDialogId(), event.eventId, messageType, ChatMessage.MessageState.RECEIVED, event.sequence,
                        event.content.contentType != null ? event.content.contentType : ContentType.text_plain.getValue(),
                        EncryptionVersion.NONE);
                executor.execute(TABLE, Collections.singletonList(new InsertOperation(toValues(message))));
                if (!own) {
                    db.execSQL("update dialogs set unread_msg_count = max(unread_msg_count, 0) + 1 where dialog_id = ?",
                            new Object[]{dialog.getDialogId()});
                }
            }
        }
    }

    /**
     * The uploaded file of the message with this event id: kept on the server under swiftPath, on
     * the device at localUrl.
     */
    public void addFile(String eventId, String fileType, String swiftPath, String localUrl) {
        new DataCommand<>(() -> {
            database.getWritableDatabase().execSQL("insert into files (fileType, swiftPath, localUrl, loadStatus,"
                    + " relatedMessageRowID) select ?, ?, ?, 0, _id from messages where eventId = ?",
                    new Object[]{fileType, swiftPath, localUrl, eventId});
            return null;
        }).execute();
    }

    /**
     * The highest server sequence stored for the dialog, or for the dialogs of the conversation;
     * -1 when none is known. Reads on the calling thread.
     */
    public long getLocalSequence(String conversationId) {
        try (Cursor cursor = database.getReadableDatabase().rawQuery(
                "select max(last_server_sequence) from dialogs where dialog_id = ? or conversation_id = ?",
                new String[]{conversationId, conversationId})) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        }
        return -1;
    }

    public DataCommand<Boolean> hasResolveMessage(String dialogId) {
        return new DataCommand<>(() -> exists("dialogId = ? and type in (?, ?)", dialogId,
                String.valueOf(ChatMessage.MessageType.SYSTEM_RESOLVED.ordinal()),
                String.valueOf(ChatMessage.MessageType.SYSTEM_DIALOG_RESOLVED.ordinal())));
    }

    /**
     * Keeps the latest profile of each agent for the message rows; put is the same call.
     */
    public void updateAgentDetails(UserProfile userProfile) {
        if (userProfile != null && userProfile.getOriginatorId() != null) {
            agentProfiles.put(userProfile.getOriginatorId(), userProfile);
        }
    }

    public void put(UserProfile userProfile) {
        updateAgentDetails(userProfile);
    }

    /**
     * The text of the newest message in the welcome dialog (welcome or outbound campaign), or null.
     */
    public DataCommand<String> getWelcomeMessageContent() {
        return new DataCommand<>(() -> {
            try (Cursor cursor = database.getReadableDatabase().query(TABLE, new String[]{"text"}, "dialogId = ?",
                    new String[]{WELCOME_DIALOG_ID}, null, null, "timeStamp desc", "1")) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        });
    }

    public DataCommand<Boolean> hasWelcomeMessage() {
        return new DataCommand<>(() -> exists("dialogId = ? and serverSequence = ?", WELCOME_DIALOG_ID,
                String.valueOf(WELCOME_SEQUENCE)));
    }

    /**
     * Gives the stored welcome message, or null.
     */
    public DataCommand<ChatMessage> loadExistingWelcomeMessage(ChatMessage welcomeMessage) {
        return new DataCommand<>(() -> {
            try (Cursor cursor = database.getReadableDatabase().query(TABLE, null, "dialogId = ? and serverSequence = ?",
                    new String[]{WELCOME_DIALOG_ID, String.valueOf(WELCOME_SEQUENCE)}, null, null, null, "1")) {
                return cursor.moveToFirst() ? fromCursor(cursor) : null;
            }
        });
    }

    public DataCommand<Void> removeWelcomeMessage() {
        return removeWelcomeSequence(WELCOME_SEQUENCE);
    }

    public DataCommand<Void> clearWelcomeMessage() {
        return removeWelcomeSequence(WELCOME_SEQUENCE);
    }

    public DataCommand<Void> removeOutboundCampaignMessage() {
        return removeWelcomeSequence(OUTBOUND_SEQUENCE);
    }

    public DataCommand<Void> updateWelcomeMessage(ChatMessage welcomeMessage) {
        return replaceWelcomeSequence(WELCOME_SEQUENCE, welcomeMessage);
    }

    public DataCommand<Void> updateOutboundCampaignMessage(ChatMessage outboundMessage) {
        return replaceWelcomeSequence(OUTBOUND_SEQUENCE, outboundMessage);
    }

    /**
     * Sends the message's text as a new consumer message on the brand's conversation.
     */
    public void sendMessage(ChatMessage message) {
        String text = message.getMessage();
        new SendMessageCommand(controller, brandId, brandId, new a0(text, null, text, false)).execute();
    }

    /**
     * Drops the stored copy and sends the text again under a new event id.
     */
    public void resendMessage(ChatMessage message) {
        executor.execute(TABLE, Collections.singletonList(
                new DeleteOperation(null, "eventId = ?", new String[]{message.getEventId()})));
        Logger.INSTANCE.debug(TAG, "resendMessage: resending message " + message.getEventId());
        sendMessage(message);
    }

    private DataCommand<Void> removeWelcomeSequence(int sequence) {
        return new DataCommand<>(() -> {
            executor.execute(TABLE, Collections.singletonList(new DeleteOperation(null,
                    "dialogId = ? and serverSequence = ?", new String[]{WELCOME_DIALOG_ID, String.valueOf(sequence)})));
            return null;
        });
    }

    private DataCommand<Void> replaceWelcomeSequence(int sequence, ChatMessage message) {
        return new DataCommand<>(() -> {
            ContentValues values = toValues(message);
            executor.execute(TABLE, Collections.singletonList(new UpdateOperation(values, values,
                    "dialogId = ? and serverSequence = ?", new String[]{WELCOME_DIALOG_ID, String.valueOf(sequence)})));
            return null;
        });
    }

    private boolean exists(String selection, String... args) {
        try (Cursor cursor = database.getReadableDatabase().query(TABLE, new String[]{"_id"}, selection, args,
                null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }

    private static ContentValues toValues(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("eventId", message.getEventId());
        values.put("serverSequence", message.getServerSequence());
        values.put("dialogId", message.getDialogId());
        values.put("text", message.getMessage() != null ? message.getMessage() : "");
        values.put("contentType", message.getContentType());
        values.put("type", message.getMessageType().ordinal());
        values.put("status", message.getMessageState().ordinal());
        values.put("originatorId", message.getOriginatorId());
        values.put("timeStamp", message.getTimeStamp());
        values.put("encryptVer", message.getEncryptionVersion().ordinal());
        values.put("metadata", message.getMetadata());
        return values;
    }

    private static ChatMessage fromCursor(Cursor cursor) {
        ChatMessage message = new ChatMessage(
                cursor.getString(cursor.getColumnIndex("originatorId")),
                cursor.getString(cursor.getColumnIndex("text")),
                cursor.getLong(cursor.getColumnIndex("timeStamp")),
                cursor.getString(cursor.getColumnIndex("dialogId")),
                cursor.getString(cursor.getColumnIndex("eventId")),
                ChatMessage.MessageType.values()[cursor.getInt(cursor.getColumnIndex("type"))],
                ChatMessage.MessageState.values()[cursor.getInt(cursor.getColumnIndex("status"))],
                cursor.getInt(cursor.getColumnIndex("serverSequence")),
                cursor.getString(cursor.getColumnIndex("contentType")),
                EncryptionVersion.fromInt(cursor.getInt(cursor.getColumnIndex("encryptVer"))));
        message.setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
        message.setMetadata(cursor.getString(cursor.getColumnIndex("metadata")));
        return message;
    }
}
