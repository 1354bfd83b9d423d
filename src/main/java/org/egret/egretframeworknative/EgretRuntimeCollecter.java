/*
 * Turns the engine's static reports into calls on one listener. setEgretRuntimeListener stores the
 * listener and a context in static fields, and exit and crash hand that context back. A second
 * call replaces both, and reports that arrive before any listener is set are simply dropped.
 */
package org.egret.egretframeworknative;

import android.content.Context;

/**
 * Receives the engine's exit, crash and reload reports through its static entry points and
 * forwards each to the one listener set by setEgretRuntimeListener; with no listener they are
 * dropped.
 */
public class EgretRuntimeCollecter {
    private static EgretRuntimeListener listener;
    private static Context context;

    /**
     * Passing a null listener switches the reports off.
     */
    public static void setEgretRuntimeListener(EgretRuntimeListener runtimeListener, Context ctx) {
        listener = runtimeListener;
        context = ctx;
    }

    public static void onExit() {
        if (listener != null) {
            listener.onEgretRuntimeExit(context);
        }
    }

    public static void onCrash(String msg) {
        if (listener != null) {
            listener.onEgretRuntimeCrash(context, msg);
        }
    }

    public static void onReloadStart() {
        if (listener != null) {
            listener.onReloadStart();
        }
    }

    public static void onReloadProgress(float percent) {
        if (listener != null) {
            listener.onReloadProgress(percent);
        }
    }

    public static void onReloadComplete(boolean isSuccess) {
        if (listener != null) {
            listener.onReloadComplete(isSuccess);
        }
    }

    /**
     * Implemented by the host: exit and crash reports carry the stored context, reload reports
     * carry progress and outcome.
     */
    public interface EgretRuntimeListener {
        void onEgretRuntimeExit(Context context);

        void onEgretRuntimeCrash(Context context, String msg);

        void onReloadStart();

        void onReloadProgress(float percent);

        void onReloadComplete(boolean isSuccess);
    }
}
