/*
 * Downloads a game into a folder built from three path parts, passing the caller's listener object
 * unchanged to a new GameLoader. fetch must run before stop, since stop acts on the loader that
 * fetch made.
 */
package org.egret.egretframeworknative.engine;

import android.content.Context;

import java.io.File;

import org.egret.android.gameloader.GameLoader;

/**
 * Pulls a game (a zip or a config url) with a GameLoader of its own into
 * basePath/gameDir/subPath, reporting to a callback object that has GameLoader's listener methods
 * (onStart, onProgress, onUnzipProgress, onSuccess, onError).
 */
public class EgretGameFetcher {
    private final String url;
    private final String subPath;
    private GameLoader gameLoader;

    /**
     * The context is not kept: the pull runs on the runtime's executor.
     */
    public EgretGameFetcher(Context context, String url, String subPath) {
        this.url = url;
        this.subPath = subPath;
    }

    /**
     * Each call makes a new GameLoader and replaces the one kept, so stop only reaches the latest
     * pull. Example: basePath /data/app, gameDir games and subPath g1 give /data/app/games/g1.
     */
    public void fetch(String basePath, String gameDir, Object callbackObj) {
        File dir = new File(new File(basePath, gameDir), this.subPath);
        this.gameLoader = new GameLoader();
        this.gameLoader.setListener(callbackObj);
        this.gameLoader.download(this.url, dir.getAbsolutePath());
    }

    /**
     * The callback object hears nothing more; a pull under way still completes.
     */
    public void stop() {
        this.gameLoader.setListener(null);
    }
}
