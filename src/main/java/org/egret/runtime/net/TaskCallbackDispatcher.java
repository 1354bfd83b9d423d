package org.egret.runtime.net;

/**
 * Passes each event of a DownloadTask's one request to every listener on the task; after success
 * or error, once all listeners have run, onFinished removes the task from its manager.
 */
class TaskCallbackDispatcher implements NetCallback {
    final DownloadTask task;

    TaskCallbackDispatcher(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(int completedSize, int totalSize) {
        for (NetCallback callback : task.listeners) {
            callback.onProgress(completedSize, totalSize);
        }
    }

    @Override
    public void onSuccess(String responseText) {
        for (NetCallback callback : task.listeners) {
            callback.onSuccess(responseText);
        }

        task.onFinished();
    }

    @Override
    public void onError(String cause) {
        for (NetCallback callback : task.listeners) {
            callback.onError(cause);
        }

        task.onFinished();
    }
}
