/*
 * Delete request with type code 1, carrying a where clause and its bind arguments.
 */
package app.db.operations;

import android.content.ContentValues;

public class DeleteOperation extends DbOperation {
    private String whereClause;
    private String[] whereArgs;

    @Override
    public int getOperationType() {
        return 1;
    }

    /**
     * The ContentValues go to the base class, and the clause and arguments are stored as given.
     */
    public DeleteOperation(ContentValues contentValues, String whereClause, String[] whereArgs) {
        super(contentValues);
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
    }

    public String[] getWhereArgs() {
        return this.whereArgs;
    }

    public String getWhereClause() {
        return this.whereClause;
    }
}
