package app.sdk.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.ams.connection.ConversationData;
import app.ams.connection.Dialog;
import app.ams.connection.MessagesManager;
import app.db.DatabaseHelper;
import app.db.DbOperationExecutor;
import app.db.operations.UpdateOperation;
import app.sdk.api.model.dialogs.DialogType;
import app.sdk.api.model.state.DialogAction;
import app.sdk.api.model.types.Channel;
import app.sdk.api.model.types.DialogData;
import app.sdk.infra.Callback;
import com.evdedex.infra.utils.LocalBroadcast;
import sdk.chat.api.model.event.PushEvent;
import sdk.core.infra.db.DataCommand;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dialogs, over the dialogs table. A dialog read again is the same Dialog object, so what it
 * holds at run time (its details) stays with it. OPEN, PENDING and QUEUED dialogs are active.
 * Writes that return nothing apply at once; DataCommands run on the database thread.
 */
public class DialogStore {
    private static final String TABLE = "dialogs";
    private static final String TEMP_CONVERSATION_ID = "TEMP_CONVERSATION";
    private static final String TEMP_DIALOG_ID = "TEMP_DIALOG";
    private static final String ACTIVE = "state in (" + DialogAction.OPEN.ordinal() + ", "
            + DialogAction.PENDING.ordinal() + ", " + DialogAction.QUEUED.ordinal() + ")";

    private final DatabaseHelper database;
    private final DbOperationExecutor executor;
    private final MessagesManager messages;
    private final Map<String, Dialog> dialogs = new ConcurrentHashMap<>();

    public DialogStore(DatabaseHelper database, MessagesManager messages) {
        this.database = database;
        this.executor = new DbOperationExecutor(database);
        this.messages = messages;
    }

    /**
     * The newest active dialog, or null.
     */
    public Dialog getActiveDialog() {
        return queryDialog(ACTIVE);
    }

    /**
     * The dialog asked for by a new-conversation request, pending under temporary ids until the
     * server opens it.
     */
    public void createPendingDialog(String targetId, String brandId, long requestId) {
        Dialog dialog = new Dialog(targetId, brandId);
        dialog.setDialogId(TEMP_DIALOG_ID);
        dialog.setConversationId(TEMP_CONVERSATION_ID);
        dialog.setDialogType(DialogType.MAIN);
        dialog.setState(DialogAction.PENDING);
        dialog.setRequestId(requestId);
        dialog.setStartTimestamp(System.currentTimeMillis());
        dialogs.put(TEMP_DIALOG_ID, dialog);
        upsert(dialog);
    }

    /**
     * Stores the dialog as the server has it, into the Dialog known under its id, with the
     * server's unread count. The pending dialog of the request that opened the conversation
     * becomes this dialog, with the messages and requests it holds. Applies at once; gives the
     * stored dialog.
     */
    public Dialog updateDialog(DialogData info, ConversationData conversation) {
        messages.setCountedSequence(info.dialogId, info.lastSequence);
        Dialog dialog = queryDialog("dialog_id = ?", info.dialogId);
        String storedId = info.dialogId;
        Dialog pending = dialogs.get(TEMP_DIALOG_ID);
        if (dialog == null && pending != null && pending.getRequestId() == conversation.requestId) {
            dialog = pending;
            storedId = TEMP_DIALOG_ID;
            dialogs.remove(TEMP_DIALOG_ID);
            dialogs.put(info.dialogId, dialog);
            dialog.setDialogId(info.dialogId);
            dialog.setConversationId(info.conversationId);
            dialog.setStartTimestamp(info.startTimestamp);
            database.getWritableDatabase().execSQL("update messages set dialogId = ? where dialogId = ?",
                    new Object[]{info.dialogId, TEMP_DIALOG_ID});
        } else if (dialog == null) {
            dialog = new Dialog(info, conversation);
            dialogs.put(info.dialogId, dialog);
            upsert(dialog);
            return dialog;
        }
        dialog.setState(info.state);
        dialog.setTtrType(conversation.ttrType);
        dialog.setAssignedAgentId(conversation.getAssignedAgentId());
        dialog.setEndTimestamp(info.endTimestamp);
        dialog.setCloseReason(info.closeReason);
        dialog.setUnreadMsgCount(conversation.unreadMessages);
        ContentValues values = new ContentValues();
        values.put("dialog_id", dialog.getDialogId());
        values.put("conversation_id", dialog.getConversationId());
        values.put("start_timestamp", dialog.getStartTimestamp());
        values.put("state", info.state.ordinal());
        values.put("ttr_type", conversation.ttrType.ordinal());
        values.put("assigned_agent_id", conversation.getAssignedAgentId());
        values.put("end_timestamp", info.endTimestamp);
        values.put("close_reason", info.closeReason != null ? info.closeReason.ordinal() : -1);
        values.put("unread_msg_count", conversation.unreadMessages);
        database.getWritableDatabase().update(TABLE, values, "dialog_id = ?", new String[]{storedId});
        return dialog;
    }

    /**
     * The newest active dialog of the conversation, or of the target, or null.
     */
    public DataCommand<Dialog> queryActiveDialog(String conversationId) {
        return new DataCommand<>(() -> queryDialog(ACTIVE + " and (conversation_id = ? or target_id = ?)",
                conversationId, conversationId));
    }

    /**
     * Takes pushed events for a stored dialog: the message store keeps them, the dialog its
     * highest server sequence, and the screens hear that the messages changed. The callback gets
     * the dialog, or an error when the dialog is not stored.
     */
    public void addEvents(String dialogId, List<PushEvent> events, boolean isOpen, boolean isActive,
                          Callback<Dialog, Exception> callback) {
        new DataCommand<>(() -> {
            Dialog dialog = queryDialog("dialog_id = ?", dialogId);
            if (dialog != null) {
                messages.addEvents(dialog, events);
                for (PushEvent event : events) {
                    if (event.sequence > dialog.getLastServerSequence()) {
                        dialog.updateLastServerSequence(event.sequence);
                        messages.updateSequence(dialogId, event.sequence);
                    }
                }
                LocalBroadcast.sendBroadcast("BROADCAST_MESSAGES_UPDATED");
            }
            return dialog;
        }).setResultCallback(dialog -> {
            if (dialog != null) {
                callback.onSuccess(dialog);
            } else {
                callback.onError(new Exception("No dialog " + dialogId + " for " + events.size() + " events"));
            }
        }).execute();
    }

    public DataCommand<Dialog> getDialogById(String dialogId) {
        return new DataCommand<>(() -> queryDialog("dialog_id = ?", dialogId));
    }

    /**
     * A local dialog holding messages shown without a server dialog (the welcome message). It is
     * stored closed, so it never becomes the active dialog.
     */
    public void createDialog(String brandId, String conversationId, String dialogId, int sequence, long timeStamp) {
        Dialog dialog = new Dialog(brandId, brandId);
        dialog.setDialogId(dialogId);
        dialog.setConversationId(conversationId);
        dialog.setDialogType(DialogType.MAIN);
        dialog.setState(DialogAction.CLOSE);
        dialog.updateLastServerSequence(sequence);
        dialog.setStartTimestamp(timeStamp);
        dialogs.put(dialogId, dialog);
        upsert(dialog);
    }

    /**
     * Whether the stored dialog is open, or active; false when it is not stored.
     */
    public boolean isOpen(String dialogId) {
        Dialog dialog = queryDialog("dialog_id = ?", dialogId);
        return dialog != null && dialog.isOpen();
    }

    public boolean isActive(String dialogId) {
        Dialog dialog = queryDialog("dialog_id = ?", dialogId);
        return dialog != null && dialog.isActive();
    }

    private void upsert(Dialog dialog) {
        ContentValues values = new ContentValues();
        values.put("dialog_id", dialog.getDialogId());
        values.put("conversation_id", dialog.getConversationId());
        values.put("dialog_type", dialog.getDialogType() != null ? dialog.getDialogType().name() : null);
        Channel.ChannelType channelType = dialog.getChannelType();
        values.put("channel_type", channelType != null ? channelType.name() : null);
        values.put("brand_id", dialog.getBrandId());
        values.put("target_id", dialog.getTargetId());
        values.put("assigned_agent_id", dialog.getAssignedAgentId());
        values.put("unread_msg_count", dialog.getUnreadMsgCount());
        values.put("start_timestamp", dialog.getStartTimestamp());
        values.put("request_id", dialog.getRequestId());
        values.put("ttr_type", dialog.getTtrType() != null ? dialog.getTtrType().ordinal() : -1);
        values.put("last_server_sequence", dialog.getLastServerSequence());
        values.put("csat_status", dialog.getCsatStatus().getValue());
        values.put("end_timestamp", dialog.getEndTimestamp());
        values.put("close_reason", dialog.getCloseReason() != null ? dialog.getCloseReason().ordinal() : -1);
        values.put("concurrent_requests_counter", dialog.getConcurrentRequestsCounter());
        values.put("state", dialog.getState().ordinal());
        executor.execute(TABLE, Collections.singletonList(
                new UpdateOperation(values, values, "dialog_id = ?", new String[]{dialog.getDialogId()})));
    }

    /**
     * Reads the newest matching row; a dialog already known keeps its object and takes the stored
     * state, last server sequence and unread count.
     */
    private Dialog queryDialog(String selection, String... args) {
        try (Cursor cursor = database.getReadableDatabase().query(TABLE, null, selection, args, null, null,
                "start_timestamp desc, _id desc", "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Dialog stored = new Dialog(cursor);
            Dialog known = dialogs.get(stored.getDialogId());
            if (known == null) {
                dialogs.put(stored.getDialogId(), stored);
                return stored;
            }
            known.setState(stored.getState());
            known.updateLastServerSequence(stored.getLastServerSequence());
            known.setUnreadMsgCount(stored.getUnreadMsgCount());
            return known;
        }
    }

    /**
     * The id of the last message each brand's consumer was shown, as the screen last reported it.
     */
    private final Map<String, String> lastMessages = new ConcurrentHashMap<>();

    /**
     * The screen learned that the conversation closed: its dialogs are stored closed.
     */
    public void updateClosedDialog(String brandId, String conversationId) {
        ContentValues values = new ContentValues();
        values.put("state", DialogAction.CLOSE.ordinal());
        database.getWritableDatabase().update(TABLE, values, "conversation_id = ? and (brand_id = ? or target_id = ?)",
                new String[]{conversationId, brandId, brandId});
    }

    public void setLastMessage(String brandId, String messageId) {
        lastMessages.put(brandId, messageId);
    }

    /**
     * Forgets what the dialogs held at run time; the next read takes them from the table.
     */
    public void reset() {
        dialogs.clear();
        lastMessages.clear();
    }

    /**
     * The stored dialog, or null.
     */
    public Dialog findDialog(String dialogId) {
        return queryDialog("dialog_id = ?", dialogId);
    }
}
