/*
 * Schema and migration for the conversations table. An upgrade from a version below 6 renames the
 * old table and creates the new layout. It then copies the old rows under the new column names.
 * Next it creates the dialogs table from DialogsTable and fills it with one main messaging dialog
 * per conversation. Last it drops the old table. Both copies read from the renamed table, so the
 * drop has to come after them.
 */
package app.db.tables;

import android.database.sqlite.SQLiteDatabase;
import app.sdk.infra.log.Logger;

public class ConversationsTable implements TableSchema {

    @Override
    public String getTableName() {
        return "conversations";
    }

    @Override
    public void upgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 6) {
            String tag = "ConversationsTable";
            Logger.INSTANCE.info(tag, "**** Migrating from old DB version (" + oldVersion + ") to new DB version (" + newVersion + ") ****");
            // Renaming first frees the name conversations, so getCreateSql can build the new table
            // under that name.
            StringBuilder renameSql = new StringBuilder();
            renameSql.append("ALTER TABLE conversations RENAME TO ");
            String oldTable = "conversationsOld";
            renameSql.append(oldTable);
            sqLiteDatabase.execSQL(renameSql.toString());
            sqLiteDatabase.execSQL(getCreateSql());
            // Copy the old rows into the new conversations table
            StringBuilder copyConversationsSql = new StringBuilder();
            // Columns map by position. For example, unread_msg fills unread_msg_count, close_time
            // fills end_timestamp, showed_csat fills csat_status, and
            // updating_in_progress_semaphore fills concurrent_requests_counter.
            copyConversationsSql.append("insert into conversations (conversation_id, brand_id, target_id, unread_msg_count, start_timestamp, end_timestamp, request_id, ttr_type, csat_status, close_reason, concurrent_requests_counter, state) select conversationId, brandId, targetId, unread_msg, start_time, close_time, request_id, ttr_type, showed_csat, close_reason, updating_in_progress_semaphore, state from ");
            copyConversationsSql.append(oldTable);
            sqLiteDatabase.execSQL(copyConversationsSql.toString());
            // Creates the dialogs table with the DialogsTable layout so that the next insert has a
            // table to write into.
            sqLiteDatabase.execSQL(new DialogsTable().getCreateSql());
            // Every old conversation also becomes its own main messaging dialog
            StringBuilder copyDialogsSql = new StringBuilder();
            copyDialogsSql.append("insert into ");
            String dialogsTable = "dialogs";
            copyDialogsSql.append(dialogsTable);
            // Each dialog uses its conversationId for both conversation_id and dialog_id, so every
            // copied dialog matches exactly one conversation.
            copyDialogsSql.append(" (conversation_id, dialog_id, dialog_type, channel_type, brand_id, target_id, assigned_agent_id, last_server_sequence, unread_msg_count, start_timestamp, end_timestamp, request_id, ttr_type, csat_status, close_reason, state, concurrent_requests_counter) select conversationId, conversationId, 'MAIN' as dialog_type, 'MESSAGING' as channel_type, brandId, targetId, assignedAgentId, last_server_sequence, unread_msg, start_time, close_time, request_id, ttr_type, showed_csat, close_reason, state, updating_in_progress_semaphore from ");
            copyDialogsSql.append(oldTable);
            sqLiteDatabase.execSQL(copyDialogsSql.toString());
            StringBuilder dropSql = new StringBuilder();
            dropSql.append("DROP TABLE ");
            dropSql.append(oldTable);
            sqLiteDatabase.execSQL(dropSql.toString());
        }
    }

    @Override
    public String getCreateSql() {
        // A second row with the same conversation_id is ignored through ON CONFLICT IGNORE instead
        // of raising an error.
        return "create table conversations(_id integer primary key autoincrement,conversation_id text unique,brand_id text,target_id text,unread_msg_count integer default -1,start_timestamp big int not null,request_id big int,ttr_type integer,csat_status long default -1,end_timestamp long default -1,close_reason integer default -1,concurrent_requests_counter integer default 0,state integer, UNIQUE ( conversation_id) ON CONFLICT IGNORE);";
    }

    @Override
    public String getName() {
        return "ConversationsTable";
    }
}
