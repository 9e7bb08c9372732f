package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.db.tables.BrandProfileTable;
import app.db.tables.ConversationsTable;
import app.db.tables.DialogsTable;
import app.db.tables.FilesTable;
import app.db.tables.MessagesTable;
import app.db.tables.TableSchema;
import app.db.tables.UsersTable;

/**
 * Opens the SDK's database. A new database gets every table's create statement; an older one runs
 * each table's own upgrade, in the order of TABLES. ConversationsTable's upgrade creates and fills
 * the dialogs table itself, so it comes before DialogsTable.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "messaging.db";
    /**
     * The last version the tables' upgrades know: messages gained its metadata column in 7.
     */
    public static final int DATABASE_VERSION = 7;

    private static final TableSchema[] TABLES = {
            new UsersTable(),
            new BrandProfileTable(),
            new MessagesTable(),
            new FilesTable(),
            new ConversationsTable(),
            new DialogsTable()
    };

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (TableSchema table : TABLES) {
            db.execSQL(table.getCreateSql());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (TableSchema table : TABLES) {
            table.upgrade(db, oldVersion, newVersion);
        }
    }
}
