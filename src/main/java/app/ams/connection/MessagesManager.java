package app.ams.connection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.infra.utils.ServerTime;

import app.commands.DeliveryStatusUpdateCommand;
import app.commands.SendMessageCommand;
import app.db.DatabaseHelper;
import app.db.DbOperationExecutor;
import app.db.operations.DeleteOperation;
import app.db.operations.InsertOperation;
import app.db.operations.UpdateOperation;
import app.sdk.api.model.dialogs.DialogType;
import app.sdk.api.model.state.DeliveryStatus;
import app.sdk.infra.ConnectionState;
import app.sdk.infra.MessageVisibilityTracker;
import app.sdk.infra.log.Logger;
import app.sdk.infra.settings.SettingsStore;
import app.sdk.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;
import sdk.chat.api.model.content.EventContent;
import sdk.chat.api.model.event.PushEvent;
import sdk.chat.api.model.message.ContentType;
import sdk.chat.api.request.ChatStateMessage;
import sdk.chat.messaging.model.ConversationEvent;
import sdk.chat.messaging.model.MessageStatus;
import sdk.core.api.model.conversation.SurveyType;
import sdk.core.infra.db.DataCommand;
import sdk.core.messaging.model.MessageItem;
import sdk.modules.messaging.forms.Form;
import sdk.modules.messaging.forms.Forms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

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
    private static final String ROW_ORDER = " order by m.timeStamp, m._id";
    private static final String QUICK_REPLIES_KEY = "KEY_QUICK_REPLIES";
    private static final String QUICK_REPLIES_EVENT_KEY = "KEY_QUICK_REPLIES_EVENT_ID";
    private static final String FORM_INVITATION = "forms/secure-invitation";

    private final DatabaseHelper database;
    private final DbOperationExecutor executor;
    private final MessagingController controller;
    private final String brandId;
    private final Map<String, UserProfile> agentProfiles = new ConcurrentHashMap<>();
    /** Each dialog's last sequence that the server's unread count, as last given, covers. */
    private final Map<String, Integer> countedSequences = new ConcurrentHashMap<>();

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
            return changed(rowId[0]);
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
            return changed(database.getWritableDatabase().update(TABLE, values,
                    "status = ? and dialogId in (select dialog_id from dialogs where request_id = ?)",
                    new String[]{String.valueOf(ChatMessage.MessageState.PENDING.ordinal()), String.valueOf(event.requestId)}));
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
        changed(database.getWritableDatabase().update(TABLE, values, "eventId = ?", new String[]{eventId}));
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
            return changed(now);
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
            return changed(database.getWritableDatabase().update(TABLE, values, "dialogId = ?", new String[]{dialogId}));
        }).execute();
    }

    /**
     * The server accepted the message under this sequence.
     */
    public void setEventSequence(String eventId, int sequence) {
        new DataCommand<>(() -> {
            ContentValues values = new ContentValues();
            values.put("serverSequence", sequence);
            return changed(database.getWritableDatabase().update(TABLE, values, "eventId = ?", new String[]{eventId}));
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
     * agent's counting as unread unless the server's unread count already covers it. An accept
     * status marks the other side's messages of its sequences READ (read or viewed) or RECEIVED
     * (accepted); a message read stays read.
     */
    public void addEvents(Dialog dialog, List<PushEvent> events) {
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
                        ? ChatMessage.MessageType.AGENT_STRUCTURED_CONTENT
                        : ContentType.hosted_file.getValue().equals(event.content.contentType)
                        ? ChatMessage.MessageType.AGENT_FILE : ChatMessage.MessageType.BRAND;
                ChatMessage message = new ChatMessage(event.originatorId, text(event.content), ServerTime.toLocalTime(event.serverTimestamp),
                        dialog.getDialogId(), event.eventId, messageType, ChatMessage.MessageState.RECEIVED, event.sequence,
                        event.content.contentType != null ? event.content.contentType : ContentType.text_plain.getValue(),
                        EncryptionVersion.NONE);
                executor.execute(TABLE, Collections.singletonList(new InsertOperation(toValues(message))));
                if (!own) {
                    if (event.sequence > countedSequences.getOrDefault(dialog.getDialogId(), -1)) {
                        db.execSQL("update dialogs set unread_msg_count = max(unread_msg_count, 0) + 1 where dialog_id = ?",
                                new Object[]{dialog.getDialogId()});
                    }
                    onAgentContent(dialog, event);
                }
            }
        }
    }

    /**
     * What an agent's new message brings besides its text: quick replies to offer under it, a file
     * (kept under its extension, fetched when tapped) or a secure form, which opens.
     */
    private void onAgentContent(Dialog dialog, PushEvent event) {
        if (event.content.quickReplies != null) {
            SettingsStore.getInstance().setString(QUICK_REPLIES_KEY, brandId, event.content.quickReplies);
            SettingsStore.getInstance().setString(QUICK_REPLIES_EVENT_KEY, brandId, event.eventId);
        }
        JSONObject content = json(event.content.message);
        if (ContentType.hosted_file.getValue().equals(event.content.contentType) && content != null) {
            String fileName = content.optString("fileName");
            addFile(event.eventId, fileName.substring(fileName.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT),
                    content.optString("relativeUrl"), null);
        } else if (FORM_INVITATION.equals(event.content.contentType) && content != null) {
            String invitationId = content.optString("invitationId");
            forms.getForm(invitationId).setInvitation(event.eventId, dialog.getConversationId(), dialog.getDialogId(), event.sequence);
            Bundle extras = new Bundle();
            extras.putString("url", "https://" + controller.accountsController.getDomain(brandId, "tokenizer") + "/forms/"
                    + brandId + "/" + Uri.encode(content.optString("formId")) + "?invitationId=" + Uri.encode(invitationId));
            extras.putString("invitation_id", invitationId);
            extras.putString("form_title", content.optString("title"));
            LocalBroadcast.sendBroadcast("BROADCAST_UPDATE_FORM_URL", extras);
        }
    }

    /**
     * A message's text: a file's is its name and a secure form's its title.
     */
    private static String text(EventContent content) {
        JSONObject json = json(content.message);
        if (ContentType.hosted_file.getValue().equals(content.contentType) && json != null) {
            return json.optString("fileName");
        }
        return FORM_INVITATION.equals(content.contentType) && json != null ? json.optString("title") : content.message;
    }

    private static JSONObject json(String text) {
        try {
            return text != null && text.startsWith("{") ? new JSONObject(text) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The file of the message with this event id: kept on the server under swiftPath, on the
     * device at localUrl (null until fetched).
     */
    public void addFile(String eventId, String fileType, String swiftPath, String localUrl) {
        new DataCommand<>(() -> {
            database.getWritableDatabase().execSQL("insert into files (fileType, swiftPath, localUrl, loadStatus,"
                    + " relatedMessageRowID) select ?, ?, ?, 0, _id from messages where eventId = ?",
                    new Object[]{fileType, swiftPath, localUrl, eventId});
            return changed(null);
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
        new SendMessageCommand(controller, brandId, brandId, new MaskedMessage(text, null, text, false)).execute();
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
            return changed(null);
        });
    }

    private DataCommand<Void> replaceWelcomeSequence(int sequence, ChatMessage message) {
        return new DataCommand<>(() -> {
            ContentValues values = toValues(message);
            executor.execute(TABLE, Collections.singletonList(new UpdateOperation(values, values,
                    "dialogId = ? and serverSequence = ?", new String[]{WELCOME_DIALOG_ID, String.valueOf(sequence)})));
            return changed(null);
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

    /**
     * The secure forms the session's agents invited the consumer to.
     */
    public final Forms forms = new Forms();

    /**
     * Every stored message, oldest first, with its agent's nickname and avatar and its file, and
     * the quick replies the last one offers: the rows of the conversation screen's list.
     */
    public DataCommand<ArrayList<FullMessageRow>> getConversationRows() {
        return new DataCommand<>(() -> {
            ArrayList<FullMessageRow> rows = new ArrayList<>();
            try (Cursor cursor = database.getReadableDatabase().rawQuery("select m._id, m.originatorId, m.text,"
                    + " m.timeStamp, m.type, m.status, m.dialogId, m.eventId, m.serverSequence,"
                    + " m.encryptVer as message_encryptVer, u.encryptVer as user_encryptVer, u.profileImage, u.nickname,"
                    + " f.preview, f.swiftPath, f.fileType, f.localUrl, f.loadStatus from messages m"
                    + " left join users u on u.originatorId = m.originatorId"
                    + " left join files f on f.relatedMessageRowID = m._id" + ROW_ORDER, null)) {
                while (cursor.moveToNext()) {
                    rows.add(new FullMessageRow(cursor));
                }
            }
            // The agent's quick replies show after the message that offered them while it is the last
            ChatMessage last = rows.isEmpty() ? null : rows.get(rows.size() - 1).getMessagingChatMessage();
            String quickReplies = SettingsStore.getInstance().getString(QUICK_REPLIES_KEY, brandId, null);
            if (last != null && quickReplies != null && last.getEventId().equals(
                    SettingsStore.getInstance().getString(QUICK_REPLIES_EVENT_KEY, brandId, null))) {
                rows.add(FullMessageRow.createAgentQuickReplyMessage(quickReplies, last.getTimeStamp(), last.getDialogId()));
            }
            return rows;
        });
    }

    /**
     * The messages of the conversation's dialogs; a message of a post-survey dialog is of that
     * survey.
     */
    public DataCommand<ArrayList<MessageItem>> getMessagesOfConversation(String conversationId) {
        return new DataCommand<>(() -> {
            ArrayList<MessageItem> items = new ArrayList<>();
            try (Cursor cursor = database.getReadableDatabase().rawQuery("select m.eventId, d.dialog_type from messages m"
                    + " join dialogs d on d.dialog_id = m.dialogId where d.conversation_id = ?", new String[]{conversationId})) {
                while (cursor.moveToNext()) {
                    items.add(toItem(cursor));
                }
            }
            return items;
        });
    }

    /**
     * The newest stored message, or null. Reads on the calling thread.
     */
    public MessageItem getLastMessage() {
        try (Cursor cursor = database.getReadableDatabase().rawQuery("select m.eventId, d.dialog_type from messages m"
                + " left join dialogs d on d.dialog_id = m.dialogId order by m.timeStamp desc, m._id desc limit 1", null)) {
            return cursor.moveToFirst() ? toItem(cursor) : null;
        }
    }

    /**
     * The server's unread count of the dialog covers its events up to this sequence.
     */
    public void setCountedSequence(String dialogId, int sequence) {
        countedSequences.put(dialogId, sequence);
    }

    /**
     * The rows first to last of the conversation's list are on screen: the tracker learns their
     * event ids, and the agent's messages among them that are not read yet are sent as read and
     * leave the dialog's unread count.
     */
    public void onRowsVisible(String brandId, int first, int last) {
        new DataCommand<>(() -> {
            List<String[]> unread = new ArrayList<>();
            List<String> visible = new ArrayList<>();
            try (Cursor cursor = database.getReadableDatabase().rawQuery("select m.eventId, m.dialogId, d.conversation_id,"
                    + " m.serverSequence, m.type, m.status from messages m left join dialogs d on d.dialog_id = m.dialogId"
                    + ROW_ORDER + " limit ? offset ?", new String[]{String.valueOf(last - first + 1), String.valueOf(first)})) {
                while (cursor.moveToNext()) {
                    visible.add(cursor.getString(0));
                    int type = cursor.getInt(4);
                    boolean fromAgent = type == ChatMessage.MessageType.BRAND.ordinal()
                            || type == ChatMessage.MessageType.AGENT_STRUCTURED_CONTENT.ordinal()
                            || type == ChatMessage.MessageType.AGENT_FILE.ordinal();
                    if (fromAgent && cursor.getInt(5) != ChatMessage.MessageState.READ.ordinal() && cursor.getInt(3) >= 0) {
                        unread.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)});
                    }
                }
            }
            MessageVisibilityTracker.getInstance().setVisible(visible);
            if (controller.getConnection().getState() != ConnectionState.CLOSE) {
                for (String[] message : unread) {
                    new DeliveryStatusUpdateCommand(brandId, message[0], message[2], message[1],
                            Collections.singletonList(Integer.valueOf(message[3]))).execute();
                    updateMessageState(message[0], ChatMessage.MessageState.READ);
                    database.getWritableDatabase().execSQL("update dialogs set unread_msg_count = max(unread_msg_count - 1, 0)"
                            + " where dialog_id = ?", new Object[]{message[1]});
                }
            }
            return null;
        }).execute();
    }

    /**
     * Forgets the brand's conversations with their dialogs, messages and files.
     */
    public void clearHistory(String brandId) {
        new DataCommand<>(() -> {
            SQLiteDatabase db = database.getWritableDatabase();
            String[] brand = {brandId, brandId};
            String brandDialogs = "select dialog_id from dialogs where brand_id = ? or target_id = ?";
            db.delete("files", "relatedMessageRowID in (select _id from messages where dialogId in (" + brandDialogs + "))", brand);
            db.delete(TABLE, "dialogId in (" + brandDialogs + ")", brand);
            db.delete("dialogs", "brand_id = ? or target_id = ?", brand);
            db.delete("conversations", "brand_id = ? or target_id = ?", brand);
            return changed(null);
        }).execute();
    }

    /**
     * The file kept on the server under swiftPath is now on the device at localPath.
     */
    public void setFileLocalPath(String swiftPath, String localPath) {
        new DataCommand<>(() -> {
            ContentValues values = new ContentValues();
            values.put("localUrl", localPath);
            values.put("localUrlTimestamp", System.currentTimeMillis());
            return changed(database.getWritableDatabase().update("files", values, "swiftPath = ?", new String[]{swiftPath}));
        }).execute();
    }

    /**
     * How far the consumer got with the form, as its page reports it.
     */
    public void updateFormStatus(Form form, DeliveryStatus status) {
        Logger.INSTANCE.info(TAG, "updateFormStatus: form " + form.getInvitationId() + " is " + status);
        new DeliveryStatusUpdateCommand(brandId, form.getEventId(), form.getConversationId(), form.getDialogId(),
                form.getSequence(), status).execute();
    }

    /**
     * Tells the screens that the stored messages changed, then gives back what it is given.
     */
    private static <T> T changed(T result) {
        LocalBroadcast.sendBroadcast("BROADCAST_MESSAGES_UPDATED");
        return result;
    }

    private static MessageItem toItem(Cursor cursor) {
        return new MessageItem(cursor.getString(0), DialogType.parse(cursor.getString(1)) == DialogType.POST_SURVEY
                ? SurveyType.POST_SURVEY : null);
    }
}
