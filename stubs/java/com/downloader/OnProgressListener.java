package com.downloader;

/**
 * Part of the PRDownloader stand-in (not served here); see PRDownloader.
 */
public interface OnProgressListener {
    void onProgress(Progress progress);
}
