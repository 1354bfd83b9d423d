package org.egret.runtime.net;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Deduplicates downloads by url and save path.
 */
public class DownloadManager {
    private CopyOnWriteArrayList<DownloadTask> tasks = new CopyOnWriteArrayList<>();

    /**
     * tag is not compared. A hit in matches also attaches callback to the existing task.
     */
    private boolean hasTask(String url, String path, String tag, NetCallback callback) {
        boolean res = false;

        for (DownloadTask t : tasks) {
            if (t.matches(url, path, callback)) {
                res = true;
                break;
            }
        }

        return res;
    }

    /**
     * Returns null when an equal task exists, and the caller must then execute nothing. Otherwise
     * the new task is registered until it finishes.
     */
    public DownloadTask createTask(String url, String path, String tag, NetCallback callback) {
        DownloadTask task = new DownloadTask(url, path, tag, callback, this);
        boolean contains = hasTask(url, path, tag, callback);
        if (!contains) {
            tasks.add(task);
        }

        return contains ? null : task;
    }

    /**
     * Removes at most one task with the same url and path.
     */
    public void removeTask(DownloadTask task) {
        for (DownloadTask t : tasks) {
            if (t.isSameTask(task)) {
                tasks.remove(t);
                break;
            }
        }
    }
}
