/*
 * Passes the progress and the final outcome of one native request to JniShell, always tagged with
 * the same handler so the engine can match each report to its request.
 */
package org.egret.runtime.net;

/**
 * Hands the result of one of the engine's requests back to it under its handler: 1 with the body
 * (or saved path), 0 with the error.
 */
class RequestCallback implements NetCallback {
    /**
     * Fixed at construction and sent unchanged with every progress, success and error report.
     */
    final int handler;

    RequestCallback(int handler) {
        this.handler = handler;
    }

    @Override
    public void onProgress(int completedSize, int totalSize) {
        JniShell.progressCallback(handler, completedSize, totalSize);
    }

    @Override
    public void onSuccess(String responseText) {
        JniShell.requestCallback(handler, 1, responseText);
    }

    @Override
    public void onError(String cause) {
        JniShell.requestCallback(handler, 0, cause);
    }
}
