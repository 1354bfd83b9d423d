/*
 * Hands plugin info from any thread to the engine by queueing a runnable on the GL thread.
 */
package org.egret.egretframeworknative.egretjni;

import org.egret.egretframeworknative.RuntimeContext;

/**
 * Passes plugin info to the engine. The engine must receive it on the GL thread, so the info is
 * queued there through the runtime's view.
 */
public class PluginHelper {

    static native void nativeRecivePluginInfo(String info);

    /**
     * Dropped when the runtime holds no view (see RuntimeContext.queueOnGLThread).
     */
    public static void sendPluginInfo(String info) {
        // Returns at once; the info reaches the engine only when the GL thread runs the queued
        // runnable.
        RuntimeContext.queueOnGLThread(new PluginInfoRunnable(info));
    }
}
