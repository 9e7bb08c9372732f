/*
 * Holds the file columns of one stored message and turns them into Bundles for broadcasting.
 * fromCursor fills an instance from a query row. createDiffBundle copies changed values from a
 * newer instance into this one and reports only those. toBundle reports every field under the same
 * keys, so a receiver can read a full bundle and a diff bundle alike.
 */
package app.ams.connection;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The file part of a message row, from the files table.
 */
public class FileMessage {
    private String preview;
    private String swiftPath;
    private String fileType;
    private String localUrl;
    private int loadStatus;

    /**
     * Reads the files table's columns of the cursor's current row.
     */
    public static FileMessage fromCursor(Cursor cursor) {
        FileMessage fileMessage = new FileMessage();
        fileMessage.preview = cursor.getString(cursor.getColumnIndex("preview"));
        fileMessage.swiftPath = cursor.getString(cursor.getColumnIndex("swiftPath"));
        fileMessage.fileType = cursor.getString(cursor.getColumnIndex("fileType"));
        fileMessage.localUrl = cursor.getString(cursor.getColumnIndex("localUrl"));
        fileMessage.loadStatus = cursor.getInt(cursor.getColumnIndex("loadStatus"));
        return fileMessage;
    }

    /**
     * Collects what differs in the incoming file message and takes those values into this one.
     */
    public Bundle createDiffBundle(FileMessage other) {
        Bundle diff = new Bundle();
        // A null incoming message changes nothing and yields an empty bundle.
        if (other == null) {
            return diff;
        }
        // TextUtils.equals treats two nulls as equal, so null to null is not reported. For
        // example, a null preview against "a" sets preview to "a" and puts "a" under
        // EXTRA_FILE_PREVIEW.
        if (!TextUtils.equals(preview, other.preview)) {
            preview = other.preview;
            diff.putString("EXTRA_FILE_PREVIEW", preview);
        }
        if (!TextUtils.equals(swiftPath, other.swiftPath)) {
            swiftPath = other.swiftPath;
            diff.putString("EXTRA_FILE_SWIFT_PATH", swiftPath);
        }
        if (!TextUtils.equals(fileType, other.fileType)) {
            fileType = other.fileType;
            diff.putString("EXTRA_FILE_TYPE", fileType);
        }
        if (!TextUtils.equals(localUrl, other.localUrl)) {
            localUrl = other.localUrl;
            diff.putString("EXTRA_FILE_LOCAL_URL", localUrl);
        }
        // Compared by value: a status going from 0 to 2 is copied and reported as 2.
        if (loadStatus != other.loadStatus) {
            loadStatus = other.loadStatus;
            diff.putInt("EXTRA_FILE_LOAD_STATUS", loadStatus);
        }
        // The bundle holds only the keys whose values changed, so an empty bundle means the two
        // messages already matched.
        return diff;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_FILE_PREVIEW", preview);
        bundle.putString("EXTRA_FILE_SWIFT_PATH", swiftPath);
        bundle.putString("EXTRA_FILE_TYPE", fileType);
        bundle.putString("EXTRA_FILE_LOCAL_URL", localUrl);
        bundle.putInt("EXTRA_FILE_LOAD_STATUS", loadStatus);
        return bundle;
    }

    @Override
    public String toString() {
        // Leaves out preview and localUrl.
        return "FileMessage{fileType=" + fileType + ", swiftPath=" + swiftPath + ", loadStatus=" + loadStatus + '}';
    }
}
