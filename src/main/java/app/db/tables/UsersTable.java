/*
 * Schema for the users table, with one row for each unique, required originatorId, plus name,
 * contact, type and image fields.
 */
package app.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class UsersTable implements TableSchema {
    @Override
    public String getTableName() {
        return "users";
    }

    /**
     * Has no upgrade steps, so an existing users table is never altered.
     */
    @Override
    public void upgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    @Override
    public String getCreateSql() {
        // firstName, userType and encryptVer are required, along with originatorId.
        return "create table users(_id integer primary key autoincrement,originatorId text unique not null,brandId text,description text,firstName text not null,lastName text,nickname text,phoneNumber text,userType integer not null,requestId big int,email text,profileImage text,encryptVer integer not null,coverImage text);";
    }

    @Override
    public String getName() {
        return "UsersTable";
    }
}
