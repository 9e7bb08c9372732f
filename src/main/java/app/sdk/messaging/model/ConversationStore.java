package app.sdk.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.ams.connection.ConversationData;
import app.db.DatabaseHelper;
import app.db.DbOperationExecutor;
import app.db.operations.UpdateOperation;
import app.sdk.api.model.dialogs.TtrType;
import app.sdk.api.model.state.DialogAction;
import app.sdk.messaging.ams.ConsumerStore;
import sdk.chat.api.model.conversation.ConversationStatus;
import sdk.chat.messaging.model.ConversationEvent;
import sdk.core.infra.db.DataCommand;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The conversations, over the conversations table. A conversation is looked up by its id or by its
 * target (brand) id, the newest first. Writes that return nothing apply at once; DataCommands run
 * on the database thread.
 */
public class ConversationStore {
    private static final String TABLE = "conversations";
    private static final String TEMP_CONVERSATION_ID = "TEMP_CONVERSATION";

    private final DatabaseHelper database;
    private final DbOperationExecutor executor;
    private final ConsumerStore consumers;
    private final Set<Long> pendingRequests = ConcurrentHashMap.newKeySet();

    public ConversationStore(DatabaseHelper database, ConsumerStore consumers) {
        this.database = database;
        this.executor = new DbOperationExecutor(database);
        this.consumers = consumers;
    }

    public boolean hasOpenConversation(String conversationId) {
        Conversation conversation = getConversation(conversationId);
        return conversation != null && conversation.isOpen();
    }

    /**
     * The newest conversation with this id or of this target, or null.
     */
    public Conversation getConversation(String conversationId) {
        return queryConversation("conversation_id = ? or target_id = ?", conversationId, conversationId);
    }

    public Conversation findConversation(String conversationId) {
        return getConversation(conversationId);
    }

    /**
     * The id of the brand's newest open conversation, or null.
     */
    public String getConversationId(String brandId) {
        Conversation conversation = queryConversation("target_id = ? and state = ?", brandId,
                String.valueOf(ConversationStatus.OPEN.ordinal()));
        return conversation != null ? conversation.getConversationId() : null;
    }

    /**
     * Notes a new-conversation request that is on its way.
     */
    public void registerRequest(long requestId) {
        pendingRequests.add(requestId);
    }

    /**
     * The conversation asked for by the request, open under a temporary id until the server gives
     * the real one.
     */
    public void createPendingConversation(String targetId, String brandId, long requestId) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", TEMP_CONVERSATION_ID);
        values.put("brand_id", brandId);
        values.put("target_id", targetId);
        values.put("request_id", requestId);
        values.put("start_timestamp", System.currentTimeMillis());
        values.put("state", ConversationStatus.OPEN.ordinal());
        upsert(values, TEMP_CONVERSATION_ID);
    }

    /**
     * Stores the conversation as the server has it. The pending conversation of the request that
     * opened it takes the server's id; the request is no longer on its way.
     */
    public void updateConversation(ConversationData data) {
        pendingRequests.remove(data.requestId);
        ContentValues values = new ContentValues();
        values.put("conversation_id", data.conversationId);
        values.put("brand_id", data.brandId);
        values.put("target_id", data.targetId);
        values.put("request_id", data.requestId);
        values.put("start_timestamp", data.startTimestamp);
        values.put("end_timestamp", data.endTimestamp);
        values.put("ttr_type", data.ttrType.ordinal());
        values.put("close_reason", data.closeReason != null ? data.closeReason.ordinal() : -1);
        values.put("state", ConversationStatus.valueOf(data.state).ordinal());
        executor.execute(TABLE, Collections.singletonList(new UpdateOperation(values, values,
                "conversation_id = ? or (conversation_id = ? and request_id = ?)",
                new String[]{data.conversationId, TEMP_CONVERSATION_ID, String.valueOf(data.requestId)})));
    }

    /**
     * The request failed: the conversation and the dialogs opened for it close.
     */
    public DataCommand<Void> addEvent(ConversationEvent event, boolean notify) {
        return new DataCommand<>(() -> {
            pendingRequests.remove(event.requestId);
            String[] args = {String.valueOf(event.requestId)};
            ContentValues conversationValues = new ContentValues();
            conversationValues.put("state", ConversationStatus.CLOSE.ordinal());
            database.getWritableDatabase().update(TABLE, conversationValues, "request_id = ?", args);
            ContentValues dialogValues = new ContentValues();
            dialogValues.put("state", DialogAction.CLOSE.ordinal());
            database.getWritableDatabase().update("dialogs", dialogValues, "request_id = ?", args);
            return null;
        });
    }

    /**
     * A local conversation holding messages shown without a server conversation (the welcome
     * message). It is stored closed, so no message is sent on it.
     */
    public void createConversation(String brandId, String conversationId, long timeStamp) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversationId);
        values.put("brand_id", brandId);
        values.put("target_id", brandId);
        values.put("start_timestamp", timeStamp);
        values.put("state", ConversationStatus.CLOSE.ordinal());
        upsert(values, conversationId);
    }

    /**
     * The conversation of the dialog, or null.
     */
    public DataCommand<Conversation> getConversationByDialogId(String dialogId) {
        return new DataCommand<>(() -> queryConversation(
                "conversation_id in (select conversation_id from dialogs where dialog_id = ?)", dialogId));
    }

    /**
     * Clears the conversation's count of requests in progress.
     */
    public void resetConversation(String conversationId) {
        ContentValues values = new ContentValues();
        values.put("concurrent_requests_counter", 0);
        database.getWritableDatabase().update(TABLE, values, "conversation_id = ? or target_id = ?",
                new String[]{conversationId, conversationId});
    }

    /**
     * A message's server sequence when it has one, else the one after the local sequence.
     */
    public long getSequence(String conversationId, long dialogId, long messageSequence, long timeStamp, long localSequence) {
        return messageSequence >= 0 ? messageSequence : localSequence + 1;
    }

    /**
     * Stores the TTR type on the dialog.
     */
    public void updateTtr(String dialogId, TtrType ttrType, long effectiveTtr) {
        ContentValues values = new ContentValues();
        values.put("ttr_type", ttrType.ordinal());
        database.getWritableDatabase().update("dialogs", values, "dialog_id = ?", new String[]{dialogId});
    }

    private void upsert(ContentValues values, String conversationId) {
        executor.execute(TABLE, Collections.singletonList(
                new UpdateOperation(values, values, "conversation_id = ?", new String[]{conversationId})));
    }

    private Conversation queryConversation(String selection, String... args) {
        try (Cursor cursor = database.getReadableDatabase().query(TABLE, null, selection, args, null, null,
                "start_timestamp desc, _id desc", "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String brandId = cursor.getString(cursor.getColumnIndex("brand_id"));
            String consumerId = consumers.getConsumerId(brandId);
            return new Conversation(cursor.getString(cursor.getColumnIndex("conversation_id")),
                    cursor.getString(cursor.getColumnIndex("target_id")),
                    brandId,
                    consumerId != null ? consumerId : "",
                    ConversationStatus.values()[cursor.getInt(cursor.getColumnIndex("state"))],
                    cursor.getLong(cursor.getColumnIndex("request_id")));
        }
    }

    /**
     * Whether the brand has an open conversation.
     */
    public boolean isConversationActive(String brandId) {
        return getConversationId(brandId) != null;
    }
}
