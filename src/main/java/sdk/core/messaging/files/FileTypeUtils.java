package sdk.core.messaging.files;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.evdedex.messaging.background.filesharing.FileType;

/**
 * Tells a shared file's type from its MIME type: the content resolver's, else its extension's.
 */
public final class FileTypeUtils {

    private FileTypeUtils() {
    }

    /**
     * Null for a type the SDK does not share.
     */
    public static FileType getFileType(String uri, Context context) {
        String mimeType = context.getContentResolver().getType(Uri.parse(uri));
        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        for (FileType type : FileType.values()) {
            if (type.getMimeType().equals(mimeType)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isDocument(FileType type) {
        return type == FileType.PDF || type == FileType.DOCX || type == FileType.XLSX || type == FileType.PPTX;
    }
}
