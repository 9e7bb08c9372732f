package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.db.operations.DbOperation;
import app.db.operations.DeleteOperation;
import app.db.operations.UpdateOperation;

import java.util.List;

/**
 * Runs a batch of operations on one table in a single transaction. Inserts and updates hand the
 * row id they wrote to the operation's listener; deletes report nothing.
 */
public class DbOperationExecutor {
    private final SQLiteOpenHelper helper;

    public DbOperationExecutor(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public void execute(String tableName, List<? extends DbOperation> operations) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (DbOperation operation : operations) {
                switch (operation.getOperationType()) {
                    case 0:
                        operation.notifyListener(db.insert(tableName, null, operation.getValues()));
                        break;
                    case 1:
                        DeleteOperation delete = (DeleteOperation) operation;
                        db.delete(tableName, delete.getWhereClause(), delete.getWhereArgs());
                        break;
                    case 2:
                        operation.notifyListener(update(db, tableName, (UpdateOperation) operation));
                        break;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes the update values into the rows the where clause selects. When no row matches, the
     * content values are inserted instead. Returns the first selected row's id or the new row's
     * id, -1 when neither exists.
     */
    private long update(SQLiteDatabase db, String tableName, UpdateOperation operation) {
        long rowId = -1;
        Cursor cursor = db.query(tableName, new String[]{"_id"}, operation.getWhereClause(), operation.getWhereArgs(), null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                rowId = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        if (rowId != -1) {
            db.update(tableName, operation.getUpdateValues(), operation.getWhereClause(), operation.getWhereArgs());
        } else if (operation.getContentValues() != null) {
            rowId = db.insert(tableName, null, operation.getContentValues());
        }
        return rowId;
    }
}
