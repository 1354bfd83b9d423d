package org.egret.egretframeworknative;

import org.egret.runtime.net.HttpRequest;

/**
 * Reads serverUrl and payload from the reporter when run() executes, not when the task is created.
 */
class UploadTask implements Runnable {
    final StatsReporter reporter;

    UploadTask(StatsReporter statsReporter) {
        this.reporter = statsReporter;
    }

    @Override
    public void run() {
        UploadCallback callback = new UploadCallback(this);
        new HttpRequest.Builder(this.reporter.serverUrl).setBody(this.reporter.payload).setListener(callback).build().send();
    }
}
