package com.downloader;

/**
 * Stand-in for PRDownloader (not served here): download(url, dirPath, fileName).build() gives a
 * DownloadRequest that really fetches the URL through OkHttp into dirPath/fileName.
 */
public class PRDownloader {
    public static DownloadRequest download(String url, String dirPath, String fileName) {
        return new DownloadRequest(url, dirPath, fileName);
    }
}
