/*
 * Bridges one download's NetCallback events into JniShell calls tagged with the engine's handler.
 */
package org.egret.runtime.net;

/**
 * Hands the progress and the end (1 saved, 0 failed) of one of the engine's downloads back to it
 * under its handler.
 */
class DownloadCallback implements NetCallback {
    final int handler;

    DownloadCallback(int handler) {
        this.handler = handler;
    }

    @Override
    public void onProgress(int completedSize, int totalSize) {
        JniShell.progressCallback(handler, completedSize, totalSize);
    }

    @Override
    public void onSuccess(String responseText) {
        // The saved path in responseText is not passed on; the engine gets only the code 1.
        JniShell.downloadCallback(handler, 1);
    }

    @Override
    public void onError(String cause) {
        JniShell.downloadCallback(handler, 0);
    }
}
