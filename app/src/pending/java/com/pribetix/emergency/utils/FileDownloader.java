package com.pribetix.emergency.utils;

import e.b0;
import e.e0;
import e.g0;
import e.j;
import e.k;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Single shared downloader; only one download at a time is tracked, so a second download replaces
 * the call and file that cancel() acts on.
 */
public class FileDownloader {
    private static FileDownloader instance;
    private final b0 client = new b0();
    private File downloadedFile = null;
    private j call = null;

    public static FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    /**
     * Cancelling ends the pending request and deletes any file still being written.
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
        final e0.a_2 builder = new e0.a_2();
        builder.b(url);
        final e0 request = builder.a();
        b0 mClient = new b0();
        try {
            mClient.a(request).f();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Enqueued asynchronously, so the listener is called off the thread that called
        // download().
        call = client.a(request);
        call.a(new k() {
            @Override
            public void a(j call, IOException e) {

                listener.onFailure(e);
            }

            @Override
            public void a(j call, g0 response) {
                int len;
                byte[] buf = new byte[2048];
                File folder = new File(dest);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File file = new File(folder, filename);
                // Kept while writing so cancel() can delete a partly written file; cleared on both
                // success and failure.
                downloadedFile = file;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = response.d().d();
                    long contentLength = response.d().i();
                    fos = new FileOutputStream(file);
                    long progrestLength = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        progrestLength += len;
                        // Percentage of bytes read so far over the reported length, e.g. 1024 of
                        // 4096 gives 25; an unknown or zero length makes the division non-finite.
                        listener.onProgress((int) ((1.0f * progrestLength) / contentLength * 100));
                    }
                    fos.flush();
                    listener.onSuccess(file);
                    downloadedFile = null;
                } catch (Exception e) {
                    listener.onFailure(e);
                    // A failed or interrupted write removes the partial file before the reference
                    // is dropped.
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
