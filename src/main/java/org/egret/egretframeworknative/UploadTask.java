/*
 * Runnable, started on its own thread by StatsReporter.report, that POSTs the reporter's payload
 * to its server URL, reading both fields when it runs rather than when it was created.
 */
package org.egret.egretframeworknative;

import org.egret.runtime.net.RequestBuilder;

class UploadTask implements Runnable {
    final StatsReporter reporter;

    UploadTask(StatsReporter statsReporter) {
        this.reporter = statsReporter;
    }

    @Override
    public void run() {
        UploadCallback callback = new UploadCallback(this);
        new RequestBuilder.Builder(this.reporter.serverUrl).postData(this.reporter.payload).callback(callback).build().send();
    }
}
