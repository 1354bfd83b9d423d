package org.egret.runtime.net;

/**
 * Posted to the main thread by ResourceUpdater.start to call the listener's onStart.
 */
class StartNotifier implements Runnable {

    final ResourceUpdater owner;

    StartNotifier(ResourceUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.listener.onStart();
    }
}
