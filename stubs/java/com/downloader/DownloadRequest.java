/*
 * Runs one OkHttp download into dirPath/fileName on its own new thread, and posts the start,
 * progress, completion and error callbacks to the main looper.
 */
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Part of the PRDownloader stand-in (not served here): one download on its own thread, its
 * listeners called on the main thread. Nothing pauses or cancels a download here, so those
 * listeners are never called.
 */
public class DownloadRequest {
    private static final OkHttpClient client = new OkHttpClient();
    private static final AtomicInteger lastId = new AtomicInteger();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private final File file;
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnProgressListener onProgressListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.file = new File(dirPath, fileName);
    }

    public DownloadRequest build() {
        return this;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    /**
     * Returns the download's id. A failed download removes only the partial file that it wrote itself.
     */
    public int start(final OnDownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (onStartOrResumeListener != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onStartOrResumeListener.onStartOrResume();
                        }
                    });
                }
                try {
                    download();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadComplete();
                        }
                    });
                } catch (IOException | IllegalArgumentException e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // The Error passed here is empty, whereas PRDownloader's reports
                            // whether it was a server or connection error.
                            listener.onError(new Error());
                        }
                    });
                }
            }
        }, "PRDownloader " + url).start();
        // This id comes from a sequential counter, whereas PRDownloader derives it from url,
        // dirPath and fileName.
        return lastId.incrementAndGet();
    }

    private void download() throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            byte[] buffer = new byte[8192];
            int count;
            OutputStream out = new FileOutputStream(file);
            try (InputStream in = response.body().byteStream()) {
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    if (onProgressListener != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Progress carries no byte counts in this stub, unlike
                                // PRDownloader's.
                                onProgressListener.onProgress(new Progress());
                            }
                        });
                    }
                }
            } catch (IOException e) {
                out.close();
                file.delete();
                throw e;
            }
            out.close();
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
