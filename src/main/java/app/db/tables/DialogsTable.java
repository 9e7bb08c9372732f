/*
 * Schema for the dialogs table, unique by dialog_id. It holds the conversation fields plus dialog
 * and channel types, the assigned agent and the last server sequence.
 */
package app.db.tables;

import android.database.sqlite.SQLiteDatabase;
import app.sdk.infra.log.Logger;

public class DialogsTable implements TableSchema {

    @Override
    public String getTableName() {
        return "dialogs";
    }

    @Override
    public void upgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only logs when upgrading to version 6; the table itself is created during the
        // ConversationsTable migration, not here.
        if (newVersion == 6) {
            Logger.INSTANCE.debug("DialogsTable", "It's the version of this table's arrival");
        }
    }

    @Override
    public String getCreateSql() {
        // Rows with a dialog_id that is already present are dropped without an error.
        return "create table dialogs(_id integer primary key autoincrement,dialog_id text unique,conversation_id text,dialog_type text,channel_type text,brand_id text,target_id text,assigned_agent_id text,unread_msg_count integer default -1,start_timestamp big int not null,request_id big int,ttr_type integer,last_server_sequence integer default -1,csat_status long default -1,end_timestamp long default -1,close_reason integer default -1,concurrent_requests_counter integer default 0,state integer, UNIQUE ( dialog_id) ON CONFLICT IGNORE);";
    }

    @Override
    public String getName() {
        return "DialogsTable";
    }
}
