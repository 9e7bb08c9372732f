package com.evdedex.infra.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.sdk.infra.SdkCore;
import app.sdk.infra.log.Logger;

/**
 * The SDK's files live under files/messaging/&lt;brand&gt;; the SDK's FileProvider serves that folder
 * under the same name.
 */
public final class FileUtils {
    private static final String TAG = "FileUtils";
    private static final String ROOT = "messaging";

    private FileUtils() {
    }

    public static File getBrandDirectory(Context context, String brandId, String folder) {
        File directory = new File(new File(new File(context.getFilesDir(), ROOT), brandId), folder);
        directory.mkdirs();
        return directory;
    }

    public static boolean copyFile(File source, File destination) {
        try (InputStream in = new FileInputStream(source)) {
            return copy(in, destination);
        } catch (IOException e) {
            Logger.INSTANCE.warn(TAG, "copyFile failed: " + source.getName(), e);
            return false;
        }
    }

    /**
     * Deletes every file the SDK keeps.
     */
    public static void clearData(Context context) {
        delete(new File(context.getFilesDir(), ROOT));
    }

    /**
     * The path of the file behind the uri: a file uri's own, a file of the SDK's provider, or a
     * copy of other content in the brand's folder (null when it cannot be read).
     */
    public static String getFilePath(Context context, Uri uri, String brandId) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ((SdkCore.getAuthorityPrefix() + context.getPackageName()).equals(uri.getAuthority())) {
            return new File(context.getFilesDir(), uri.getPath()).getPath();
        }
        String name = UriUtils.getFileName(uri, context);
        File copy = new File(getBrandDirectory(context, brandId, "shared"), name != null ? name : "file");
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in != null && copy(in, copy) ? copy.getPath() : null;
        } catch (IOException | RuntimeException e) {
            Logger.INSTANCE.warn(TAG, "getFilePath: cannot read " + uri, e);
            return null;
        }
    }

    private static boolean copy(InputStream in, File destination) throws IOException {
        destination.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return true;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
