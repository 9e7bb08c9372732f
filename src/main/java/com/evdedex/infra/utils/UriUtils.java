package com.evdedex.infra.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

public final class UriUtils {

    private UriUtils() {
    }

    /**
     * The name the content's provider shows, else the last part of the uri's path.
     */
    public static String getFileName(Uri uri, Context context) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                // a provider that cannot say: the path tells
            }
        }
        return uri.getLastPathSegment();
    }
}
