package com.downloader;

/**
 * Part of the PRDownloader stand-in (not served here); see PRDownloader.
 */
public interface OnPauseListener {
    void onPause();
}
