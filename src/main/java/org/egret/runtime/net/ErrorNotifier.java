package org.egret.runtime.net;

/**
 * Posted to the main-looper Handler by ResourceUpdater, only when a listener exists, to report an
 * error.
 */
class ErrorNotifier implements Runnable {
    final ResourceUpdater owner;
    final String message;

    ErrorNotifier(ResourceUpdater owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        owner.listener.onError(message);
    }
}
