package com.downloader;

/**
 * Part of the PRDownloader stand-in (not served here): what a progress callback carries. The app
 * reads none of it.
 */
public class Progress {
}
