/*
 * Tracks at most one download per type in a map, marking a type busy from enqueue until
 * removeTask. The download runs synchronously on the caller's thread through NetworkUtil. The
 * task's eventType is then set to 4 or 5 and the listener is called.
 */
package com.galtenor.assetsonly.base;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 模块下载; 每种类型同时只有一个任务, 任务在listener调用removeTask之前都算作进行中.
 */
public class DownloadManager {
    public interface DownloadListener {
        void onDownloadFinished(DownloadTask task);
    }

    private static final DownloadManager instance = new DownloadManager();
    private final Map<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * 在调用者的线程中下载, 完成后通知listener.
     */
    public void enqueue(DownloadTask task, DownloadListener listener) {
        synchronized (this) {
            // put replaces any earlier task of the same type.
            tasks.put(task.type, task);
        }
        // The lock is released during the download, so other threads can call getStatus while it
        // runs.
        task.eventType = NetworkUtil.download(task.url, new File(task.path), null, 0) ? 4 : 5;
        // The type still reports status 1 until the listener or another caller calls removeTask.
        listener.onDownloadFinished(task);
    }

    /**
     * @return 0: 空闲, 1: 下载中
     */
    public synchronized int getStatus(String type) {
        return tasks.containsKey(type) ? 1 : 0;
    }

    public synchronized void removeTask(String type) {
        tasks.remove(type);
    }
}
