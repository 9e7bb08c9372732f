/*
 * Insert request with type code 0; the base class stores its values.
 */
package app.db.operations;

import android.content.ContentValues;

public class InsertOperation extends DbOperation {
    @Override
    public int getOperationType() {
        return 0;
    }

    public InsertOperation(ContentValues contentValues) {
        super(contentValues);
    }

    @Override
    public void notifyListener(long rowId) {
        // Reads the listener once, so with no listener set the row id is simply dropped.
        RowIdListener rowIdListener = this.listener;
        if (rowIdListener != null) {
            rowIdListener.onRowId(rowId);
        }
    }
}
