package org.egret.egretframeworknative;

import org.egret.runtime.net.NetCallback;

/**
 * Failures and progress are ignored. A successful upload flushes the log store and logs "saved!".
 */
class UploadCallback implements NetCallback {
    final UploadTask task;

    UploadCallback(UploadTask uploadTask) {
        this.task = uploadTask;
    }

    @Override
    public void onError(String s) {
    }

    @Override
    public void onProgress(int i, int i2) {
    }

    @Override
    public void onSuccess(String s) {
        RuntimeContext.flush();
        RuntimeContext.info(StatsReporter.tag, "saved!");
    }
}
