package com.evdedex.infra.utils;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import app.sdk.infra.SdkCore;

public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * A new, empty photo file in the brand's folder, as the SDK's FileProvider serves it.
     */
    public static Uri createImageUri(Context context, String brandId) throws IOException {
        File photo = File.createTempFile("IMG_", ".jpg", FileUtils.getBrandDirectory(context, brandId, "images"));
        return FileProvider.getUriForFile(context, SdkCore.getAuthorityPrefix() + context.getPackageName(), photo);
    }

    public static String getPath(Context context, Uri uri, String brandId) {
        return FileUtils.getFilePath(context, uri, brandId);
    }

    /**
     * The degrees the image's EXIF orientation turns it by; 0 when it has none or cannot be read.
     * Photos from the camera and from the gallery carry it alike.
     */
    public static int getOrientation(String path, boolean fromCamera) {
        if (path == null) {
            return 0;
        }
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
