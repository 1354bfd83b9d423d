/*
 * Network callback for a statistics upload: errors and progress are ignored, and on success the
 * log store is flushed and a "saved!" info line is logged.
 */
package org.egret.egretframeworknative;

import org.egret.runtime.net.NetCallback;

class UploadCallback implements NetCallback {
    final UploadTask task;

    UploadCallback(UploadTask uploadTask) {
        this.task = uploadTask;
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public void onProgress(int downloadedBytes, int totalSize) {
    }

    @Override
    public void onSuccess(String response) {
        RuntimeContext.flush();
        RuntimeContext.info(StatsReporter.TAG, "saved!");
    }
}
