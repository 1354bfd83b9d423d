package org.egret.runtime.net;

import org.egret.runtime.executor.Task;
import org.egret.runtime.executor.TaskExecutor;

/**
 * Runs the runtime's requests and downloads on one executor and holds the download manager that
 * shares equal downloads.
 */
public class NetContext {
    /**
     * One executor runs both requests and other tasks, so they run one at a time in queue order
     * and a long download delays everything behind it.
     */
    private final TaskExecutor executor;
    private final DownloadManager downloadManager;

    public NetContext(TaskExecutor executor) {
        this.executor = executor;
        // Each NetContext makes its own DownloadManager, so sharing of downloads stays within one
        // context.
        this.downloadManager = new DownloadManager();
    }

    public void executeRequest(NetRequest request) {
        executor.execute(request);
    }

    public void executeTask(Task task) {
        executor.execute(task);
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
}
