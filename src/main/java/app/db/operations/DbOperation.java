/*
 * Base for a database write request: it holds its ContentValues, an optional row-id listener and a
 * type code that each subclass supplies.
 */
package app.db.operations;

import android.content.ContentValues;

public abstract class DbOperation {
    protected RowIdListener listener;
    private ContentValues values;

    public interface RowIdListener {
        void onRowId(long rowId);
    }

    public abstract int getOperationType();

    DbOperation(ContentValues contentValues) {
        this.values = contentValues;
    }

    public ContentValues getValues() {
        return this.values;
    }

    public void setListener(RowIdListener rowIdListener) {
        this.listener = rowIdListener;
    }

    /**
     * Does nothing here, so requests that do not override it drop the row id.
     */
    public void notifyListener(long rowId) {
    }
}
