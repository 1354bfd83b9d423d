/*
 * Runnable that forwards a pause to the lifecycle handler of the GL2JNIView it holds.
 */
package org.egret.egretframeworknative;

class GLViewPauseTask implements Runnable {
    final GL2JNIView view;

    GLViewPauseTask(final GL2JNIView view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.lifecycleHandler.onPause();
    }
}
