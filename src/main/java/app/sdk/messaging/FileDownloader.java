/*
 * Downloads a message's file in two hops. First a socket request asks the server for the file's
 * relative path. Then an OkHttp call fetches that path from the brand's "swift" domain. A
 * successful body is written to the brand's downloads folder under the last segment of the CDN
 * path, and the message store gets that local path keyed by the CDN path. A failure at either hop
 * is only logged, and the store is not updated.
 */
package app.sdk.messaging;

import android.net.Uri;

import com.evdedex.infra.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.sdk.infra.SdkCore;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.SocketManager;
import conversation.request.GetUrlForDownloadRequest;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import sdk.chat.api.model.EventSink;
import sdk.chat.api.request.UrlData;

/**
 * Brings a message's file to the device: the server gives the file's path on the brand's file
 * domain, the file is fetched from there into the brand's downloads folder and the file message
 * takes its local path.
 */
final class FileDownloader {
    private static final String TAG = "FileDownloader";
    /**
     * One client shared by all downloads, so OkHttp pools connections and threads across calls.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private FileDownloader() {
    }

    static void download(MessagingController controller, String brandId, String cdnFilePath) {
        // With no socket open for the request's url, SocketManager calls its onLost at once and no
        // HTTP call follows.
        SocketManager.getInstance().send(new GetUrlForDownloadRequest(controller, brandId, cdnFilePath, new EventSink() {
            @Override
            public void onSuccess(UrlData urlData) {
                // relativePath is appended right after the host, so it must begin with a slash to
                // form a valid url.
                String url = "https://" + controller.accountsController.getDomain(brandId, "swift") + urlData.relativePath;
                // enqueue runs the call on OkHttp's threads, so the callbacks below run there, not
                // on the caller's thread.
                CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // try-with-resources closes the body on every path, including the early
                        // return for an unsuccessful status.
                        try (ResponseBody body = response.body()) {
                            if (!response.isSuccessful()) {
                                Logger.INSTANCE.warn(TAG, "Download of " + cdnFilePath + " failed: HTTP " + response.code());
                                return;
                            }
                            // The name is the last path segment alone: a CDN path ending in
                            // photo.jpg is saved as photo.jpg in the downloads folder.
                            File file = new File(FileUtils.getBrandDirectory(SdkCore.instance.getApplicationContext(),
                                    brandId, "downloads"), Uri.parse(cdnFilePath).getLastPathSegment());
                            try (OutputStream out = new FileOutputStream(file)) {
                                // bytes() loads the whole file into memory before it is written.
                                out.write(body.bytes());
                            }
                            // Runs only after the stream is closed, so the store never points at a
                            // partly written file.
                            controller.messages.setFileLocalPath(cdnFilePath, file.getPath());
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // No response arrived at all, and nothing is retried.
                        Logger.INSTANCE.warn(TAG, "Download of " + cdnFilePath + " failed", e);
                    }
                });
            }

            @Override
            public void onError(String message) {
                // The server gave no download path, so no HTTP call is made.
                Logger.INSTANCE.warn(TAG, "No download url for " + cdnFilePath + ": " + message);
            }
        }));
    }
}
