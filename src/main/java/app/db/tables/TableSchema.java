/*
 * Contract for a table class: its table name, create SQL, upgrade step and display name.
 */
package app.db.tables;

import android.database.sqlite.SQLiteDatabase;

public interface TableSchema {
    String getTableName();

    void upgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion);

    String getCreateSql();

    String getName();
}
