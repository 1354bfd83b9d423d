/*
 * Runnable that forwards a resume to the lifecycle handler of the GL2JNIView it holds.
 */
package org.egret.egretframeworknative;

class GLViewResumeTask implements Runnable {
    final GL2JNIView view;

    GLViewResumeTask(final GL2JNIView view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.lifecycleHandler.onResume();
    }
}
