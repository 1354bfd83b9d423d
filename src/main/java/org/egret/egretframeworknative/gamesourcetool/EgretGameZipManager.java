/*
 * Turns GameLoader events into loading-view updates and native callbacks. All instances share one
 * static SplashController; each handler reads it once into a local, so the null check and the call
 * use the same controller even if another thread changes the field. Success and error always reach
 * the native side, with or without a controller.
 */
package org.egret.egretframeworknative.gamesourcetool;

import org.egret.android.gameloader.JniShell;
import org.egret.egretframeworknative.engine.SplashController;

/**
 * The runtime GameLoader's listener: shows the loading view while the game zip downloads and
 * unzips, passes it the progress in percent, reports the result to it and to the engine, and
 * removes it when the game starts.
 */
public class EgretGameZipManager {
    private static SplashController splashController;

    /**
     * The controller every zip manager reports to; null stops the reports to a loading view.
     */
    public static void setSplashController(SplashController controller) {
        splashController = controller;
    }

    public void onStart() {
        SplashController controller = splashController;
        if (controller != null) {
            controller.addLoadingView();
        }
    }

    public void onProgress(String url, int cur, int total) {
        reportPercent(cur, total);
    }

    // An unzip without a download (a game zip from the assets) shows the view here.
    public void onUnzipProgress(long cur, long total) {
        // onStart may run on every unzip progress event; addLoadingView adds the view only while
        // it has no parent, so the repeats change nothing.
        onStart();
        reportPercent(cur, total);
    }

    public void onSuccess() {
        SplashController controller = splashController;
        if (controller != null) {
            controller.onLoadingViewSuccess();
        }
        JniShell.nativeOnDownloadGameZipSuccess();
    }

    /**
     * errorCode is 0 for a failed download, 1 for a failed unzip.
     */
    public void onError(int errorCode) {
        SplashController controller = splashController;
        if (controller != null) {
            controller.onLoadingViewError();
        }
        JniShell.nativeOnDownloadGameZipFailed();
    }

    public void onGameStart() {
        SplashController controller = splashController;
        if (controller != null) {
            controller.removeLoadingView();
        }
    }

    // A total that is not known (0 or less) gives no progress.
    private static void reportPercent(long cur, long total) {
        SplashController controller = splashController;
        if (controller != null && total > 0) {
            // Example: cur 512 of total 2048 gives 512 * 100.0 / 2048 = 25.0; the float multiply
            // comes first, so integer division does not round the ratio down to 0.
            controller.onLoadingViewProgress(cur * 100.0F / total);
        }
    }
}
