/*
 * Runnable that forwards a start to the lifecycle handler of the GL2JNIView it holds.
 */
package org.egret.egretframeworknative;

class GLViewStartTask implements Runnable {
    final GL2JNIView view;

    GLViewStartTask(final GL2JNIView view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.lifecycleHandler.onStart();
    }
}
