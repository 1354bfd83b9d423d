package org.egret.runtime.net;

/**
 * Posted to the main thread when the update finishes, to call the listener's onSuccess.
 */
class SuccessNotifier implements Runnable {
    final ResourceUpdater owner;

    SuccessNotifier(ResourceUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.listener.onSuccess();
    }
}
