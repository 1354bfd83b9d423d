/*
 * Shares one AssetManager across the process through static state; readers get null until
 * setAssetManager has been called.
 */
package org.egret.egretframeworknative.egretjni;

import android.content.res.AssetManager;

/**
 * Holds the app's AssetManager, set when the runtime starts, for the code that reads assets.
 */
public class FileTool {
    private static AssetManager assetManager;

    public static AssetManager getAssetManager() {
        return assetManager;
    }

    public static void setAssetManager(AssetManager assetManager) {
        FileTool.assetManager = assetManager;
    }
}
