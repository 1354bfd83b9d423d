/*
 * Connects a GLSurfaceView to the engine's native renderer and life cycle. The Renderer passes
 * surface creation, size changes and every frame to native code on the GL thread. Start, pause,
 * resume and reload are queued as GL-thread events, so the engine always hears them on the thread
 * that owns its context.
 */
package org.egret.egretframeworknative;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GL ES 2 surface. Its renderer hands the GL callbacks to the engine, and its start,
 * pause and resume reach the engine through lifecycleHandler on the GL thread. The latest view
 * created is kept in instance.
 */
public class GL2JNIView extends GLSurfaceView {
    public static GL2JNIView instance;
    final LifecycleHandler lifecycleHandler = new LifecycleHandler();

    public GL2JNIView(Context context) {
        super(context);
        // Has to be set before setRenderer, which GLSurfaceView requires, so that an ES 2 context
        // is created.
        setEGLContextClientVersion(2);
        setRenderer(new Renderer());
        // A static field: each new view replaces it, and EgretRuntime.stop clears it only for its
        // own view.
        instance = this;
        // The view starts as it is made: the engine hears it once the GL thread runs.
        queueEvent(new GLViewStartTask(this));
    }

    /**
     * Queued before the GL thread pauses, so the engine hears it with its context still current.
     */
    @Override
    public void onPause() {
        queueEvent(new GLViewPauseTask(this));
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Queued after the GL thread is resumed, so the engine hears it before the next frames are
        // drawn.
        queueEvent(new GLViewResumeTask(this));
    }

    public void reload() {
        // Runs on the GL thread so the engine reloads with its GL context current.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeReload();
            }
        });
    }

    static class LifecycleHandler {
        void onStart() {
            nativeOnStart();
        }

        void onPause() {
            nativeOnPause();
        }

        void onResume() {
            nativeOnResume();
        }
    }

    static class Renderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Called again whenever the GL context is recreated, for example after the surface was
            // lost.
            nativeOnSurfaceCreated();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            nativeOnSurfaceChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            nativeOnDrawFrame();
        }
    }

    static native void nativeOnStart();

    static native void nativeOnPause();

    static native void nativeOnResume();

    static native void nativeReload();

    static native void nativeOnSurfaceCreated();

    static native void nativeOnSurfaceChanged(int width, int height);

    static native void nativeOnDrawFrame();
}
