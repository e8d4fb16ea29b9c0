/*
 * Holds one download's fixed parameters; eventType stays 0 until DownloadManager.enqueue sets it
 * to 4 or 5 after the download.
 */
package com.galtenor.assetsonly.base;

/**
 * 一个下载任务; eventType 4: 下载完成, 5: 下载失败.
 */
public class DownloadTask {
    public final String type;
    public final String url;
    public final String source;
    public final String path;
    public final DownloadManager.DownloadListener listener;
    public final Object info;
    public int eventType;

    public DownloadTask(String type, String url, String source, String path,
            DownloadManager.DownloadListener listener, Object info) {
        this.type = type;
        this.url = url;
        this.source = source;
        this.path = path;
        this.listener = listener;
        this.info = info;
    }
}
