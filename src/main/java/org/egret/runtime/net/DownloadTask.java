/*
 * Represents one download shared by every caller asking for the same url and savePath. matches
 * lets a duplicate request join by adding its callback. execute sends a single request whose
 * events TaskCallbackDispatcher passes to each listener, and onFinished removes the task from its
 * manager so a later identical request starts afresh.
 */
package org.egret.runtime.net;

import java.util.concurrent.CopyOnWriteArrayList;

import org.egret.runtime.executor.CancelChecker;
import org.egret.runtime.executor.Task;

public class DownloadTask implements Task {
    private final String url;
    private final String savePath;
    private final String tag;
    /**
     * Package-private for TaskCallbackDispatcher; the copy-on-write list allows adding callbacks
     * while another thread iterates.
     */
    CopyOnWriteArrayList<NetCallback> listeners;

    private final DownloadManager manager;

    public DownloadTask(String url, String savePath, String tag, NetCallback callback) {
        this(url, savePath, tag, callback, null);
    }

    public DownloadTask(String url, String savePath, String tag, NetCallback callback, DownloadManager manager) {
        this.url = url;
        this.savePath = savePath;
        this.tag = tag;
        this.manager = manager;

        listeners = new CopyOnWriteArrayList<NetCallback>();
        listeners.add(callback);
    }

    protected void onFinished() {
        if (manager != null) {
            manager.removeTask(this);
        }
    }

    @Override
    public void execute(CancelChecker cancelChecker) {
        TaskCallbackDispatcher dispatcher = new TaskCallbackDispatcher(this);
        new RequestBuilder.Builder(url)
                .savePath(savePath).tag(tag).cancelChecker(cancelChecker).callback(dispatcher).build().send();
    }

    public void addListener(NetCallback callback) {
        listeners.add(callback);
    }

    /**
     * A match also registers callback, which is how a duplicate request joins this task; tag is
     * not compared.
     */
    public boolean matches(String url, String savePath, NetCallback callback) {
        boolean res = false;

        if (this.url.equals(url) && this.savePath.equals(savePath)) {
            res = true;

            addListener(callback);
        }

        return res;
    }

    public boolean isSameTask(DownloadTask task) {
        return this.url.equals(task.url) && this.savePath.equals(task.savePath);
    }
}
