/*
 * Delivers a plugin info string to PluginHelper.nativeRecivePluginInfo when run, on whichever
 * thread executes this runnable.
 */
package org.egret.egretframeworknative.egretjni;

final class PluginInfoRunnable implements Runnable {
    final String info;

    PluginInfoRunnable(String info) {
        this.info = info;
    }

    @Override
    public void run() {
        PluginHelper.nativeRecivePluginInfo(this.info);
    }
}
