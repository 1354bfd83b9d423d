package org.egret.runtime.net;

/**
 * Holds one progress snapshot for a resource url, fixed at construction, and delivers it to the
 * listener on the main thread.
 */
class ProgressNotifier implements Runnable {
    final ResourceUpdater owner;
    final String url;
    final int current;
    final int total;

    ProgressNotifier(ResourceUpdater owner, String url, int current, int total) {
        this.owner = owner;
        this.url = url;
        this.current = current;
        this.total = total;
    }

    @Override
    public void run() {
        owner.listener.onProgress(url, current, total);
    }
}
