/*
 * Update request with type code 2 that reuses the delete request's where clause and arguments and
 * adds a second set of values.
 */
package app.db.operations;

import android.content.ContentValues;

public class UpdateOperation extends DeleteOperation {
    private ContentValues updateValues;

    @Override
    public int getOperationType() {
        return 2;
    }

    /**
     * updateValues is kept here, while contentValues goes to the base class and comes back from
     * getContentValues.
     */
    public UpdateOperation(ContentValues updateValues, ContentValues contentValues, String whereClause, String[] whereArgs) {
        super(contentValues, whereClause, whereArgs);
        this.updateValues = updateValues;
    }

    @Override
    public void notifyListener(long rowId) {
        RowIdListener rowIdListener = this.listener;
        if (rowIdListener != null) {
            rowIdListener.onRowId(rowId);
        }
    }

    public ContentValues getUpdateValues() {
        return this.updateValues;
    }

    public ContentValues getContentValues() {
        return getValues();
    }
}
