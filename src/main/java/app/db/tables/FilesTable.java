/*
 * Schema for the files table, which records a file's preview, paths, type, local URL and load
 * status.
 */
package app.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class FilesTable implements TableSchema {

    public enum FileStatus {
        NOT_STARTED,
        PROCESSING,
        REQUESTING_URL,
        UPLOADING,
        DOWNLOADING,
        COMPLETED,
        FAILED,
        PREVIEW_ERROR
    }

    @Override
    public String getTableName() {
        return "files";
    }

    @Override
    public void upgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Creates the table only when the old version is below 4; databases at version 4 or later
        // are left as they are.
        if (oldVersion < 4) {
            sqLiteDatabase.execSQL(getCreateSql());
        }
    }

    @Override
    public String getCreateSql() {
        // relatedMessageRowID defaults to -1 when no message row is given.
        return "create table files(_id integer primary key autoincrement,preview text,swiftPath text,fileType text,localUrl text,loadStatus integer,localUrlTimestamp big int,relatedMessageRowID integer default -1);";
    }

    @Override
    public String getName() {
        return "FilesTable";
    }
}
