/*
 * Schema and migration for the messages table. From a version below 6 the table is rebuilt: it is
 * renamed, recreated, refilled from the old rows and the old copy dropped, and the elapsed time is
 * logged. From version 6 only the metadata column is added.
 */
package app.db.tables;

import android.database.sqlite.SQLiteDatabase;
import app.sdk.infra.log.Logger;

public class MessagesTable implements TableSchema {

    @Override
    public String getTableName() {
        return "messages";
    }

    @Override
    public void upgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 6) {
            // Start time for the duration that is logged after the old table is dropped.
            long currentTimeMillis = System.currentTimeMillis();
            StringBuilder renameSql = new StringBuilder();
            renameSql.append("ALTER TABLE messages RENAME TO ");
            String oldTable = "messagesOld";
            renameSql.append(oldTable);
            sqLiteDatabase.execSQL(renameSql.toString());
            sqLiteDatabase.execSQL(getCreateSql());
            // Old row ids become the event ids of the copied messages
            StringBuilder copySql = new StringBuilder();
            // convID fills dialogId, and each old _id is cast to text to become the UNIQUE
            // eventId; for example row 42 becomes eventId '42'.
            copySql.append("insert into messages (eventId, serverSequence, dialogId, text, contentType, type, status, originatorId, timeStamp, encryptVer) select cast(_id as text) , serverSequence, convID, text, contentType, type, status, originatorId, timeStamp, encryptVer from ");
            copySql.append(oldTable);
            sqLiteDatabase.execSQL(copySql.toString());
            StringBuilder dropSql = new StringBuilder();
            dropSql.append("DROP TABLE ");
            dropSql.append(oldTable);
            sqLiteDatabase.execSQL(dropSql.toString());
            String tag = "MessagesTable";
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("Finished upgrading Messages table total time = ");
            logMessage.append(System.currentTimeMillis() - currentTimeMillis);
            Logger.INSTANCE.info(tag, logMessage.toString());
        } else if (oldVersion < 7) {
            // The table recreated above already has the metadata column
            sqLiteDatabase.execSQL("alter table messages add metadata text");
        }
    }

    @Override
    public String getCreateSql() {
        // eventId is UNIQUE, and text, contentType, type, status, timeStamp and encryptVer are
        // required; metadata may be null.
        return "create table messages(_id integer primary key autoincrement,eventId text UNIQUE,serverSequence integer,dialogId text,text text not null,contentType text not null,type integer not null,status integer not null,originatorId text,timeStamp big int not null,encryptVer integer not null,metadata text);";
    }

    @Override
    public String getName() {
        return "MessagesTable";
    }
}
