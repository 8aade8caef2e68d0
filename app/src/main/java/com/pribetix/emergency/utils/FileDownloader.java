/*
 * Fetches a URL asynchronously with OkHttp and streams the response body into a named file under a
 * destination folder, reporting progress, success or failure to a DownloadListener. One shared
 * instance holds the client, the in-flight call and the file being written, so cancel() can abort
 * the request and delete a partial file. Listener callbacks run on OkHttp's background callback
 * thread, not on the caller's thread. Each download() replaces the stored call, so cancel()
 * reaches only the most recent request.
 */
package com.pribetix.emergency.utils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileDownloader {
    private static FileDownloader instance;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Set when writing starts and reset to null after success or failure, so it is non-null only
     * while a file may be partly written.
     */
    private File downloadedFile = null;
    private Call call = null;

    /**
     * Created lazily on the first call; later calls return the same object and therefore share its
     * call and file state.
     */
    public static FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    /**
     * Cancelling the call makes a pending request end in onFailure, or makes a read in progress
     * throw, which leads to the catch block that also deletes the file.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
        if (downloadedFile != null) {
            downloadedFile.delete();
        }
    }

    public void download(final String url, final String dest, final String filename, final DownloadListener listener) {
        final Request.Builder builder = new Request.Builder();
        builder.url(url);
        final Request request = builder.build();
        // Kept in the field so cancel() can reach it; starting a second download overwrites the
        // reference to the first.
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                listener.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // An error answer (404, 500...) is a failure; its body is not saved as the file.
                if (!response.isSuccessful()) {
                    response.close();
                    listener.onFailure(new IOException("HTTP " + response.code()));
                    return;
                }
                int len;
                byte[] buf = new byte[2048];
                File folder = new File(dest);
                if (!folder.exists()) {
                    // The result of mkdirs is not checked; if the folder cannot be made, opening
                    // the FileOutputStream throws and the catch reports the failure.
                    folder.mkdirs();
                }
                File file = new File(folder, filename);
                // Recorded before any bytes are written so that cancel() can remove a partially
                // written file.
                downloadedFile = file;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    long contentLength = response.body().contentLength();
                    fos = new FileOutputStream(file);
                    long progrestLength = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        progrestLength += len;
                        // Percentage of bytes read so far over the reported length, e.g. 1024 of
                        // 4096 gives 25; with an unknown length (-1) no progress is reported.
                        if (contentLength > 0) listener.onProgress((int) ((1.0f * progrestLength) / contentLength * 100));
                    }
                    fos.flush();
                    listener.onSuccess(file);
                    downloadedFile = null;
                } catch (Exception e) {
                    listener.onFailure(e);
                    // Runs after onFailure, including when a listener callback itself throws, so
                    // no partial file is left behind.
                    file.delete();
                    downloadedFile = null;
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {

                    }
                }
            }
        });

    }

    public interface DownloadListener {
        void onProgress(int progress);

        void onSuccess(File file);

        void onFailure(Exception e);
    }
}
