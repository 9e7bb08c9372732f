/*
 * Schema for the brandProfile table: name and brandId are required, isSaved is an integer column,
 * and upgrades change nothing.
 */
package app.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class BrandProfileTable implements TableSchema {
    @Override
    public String getTableName() {
        return "brandProfile";
    }

    @Override
    public void upgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    @Override
    public String getCreateSql() {
        return "create table brandProfile(_id integer primary key autoincrement,bio text,name text not null,brandId text not null,skill text,logoImage text,isSaved integer,coverImage text);";
    }

    @Override
    public String getName() {
        return "BrandProfileTable";
    }
}
