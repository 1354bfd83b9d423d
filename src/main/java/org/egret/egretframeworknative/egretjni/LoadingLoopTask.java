/*
 * Adapts BitmapTool's loading loop to a Runnable so it can be a thread's body; the thread ends
 * when loadingLoop returns.
 */
package org.egret.egretframeworknative.egretjni;

/**
 * Body of BitmapTool's loader thread: runs its loading loop until the tool is disposed.
 */
final class LoadingLoopTask implements Runnable {
    private final BitmapTool bitmapTool;

    LoadingLoopTask(BitmapTool bitmapTool) {
        this.bitmapTool = bitmapTool;
    }

    @Override
    public void run() {
        bitmapTool.loadingLoop();
    }
}
