/*
 * Forwards archive download events to GameLoader: progress goes to the listener together with the
 * zip URL, success starts unzipAndLoad, and an error removes the download file and reports code 0.
 */
package org.egret.android.gameloader;

import org.egret.egretframeworknative.RuntimeContext;
import org.egret.runtime.net.NetCallback;

class ZipDownloadCallback implements NetCallback {

    final GameLoader gameLoader;
    final String savePath;
    final String zipUrl;

    ZipDownloadCallback(GameLoader gameLoader, String savePath, String zipUrl) {
        this.gameLoader = gameLoader;
        this.savePath = savePath;
        this.zipUrl = zipUrl;
    }

    @Override
    public void onProgress(int downloadedBytes, int totalSize) {
        this.gameLoader.reportProgress(this.zipUrl, downloadedBytes, totalSize);
    }

    @Override
    public void onSuccess(String filePath) {
        // filePath is ignored. Passing the absolute downloadFile path makes unzipAndLoad skip the
        // asset branch, and savePath becomes the folder for the unzip and the version file.
        this.gameLoader.unzipAndLoad(this.gameLoader.downloadFile.getAbsolutePath(), this.savePath);
    }

    @Override
    public void onError(String error) {
        RuntimeContext.error(GameLoader.TAG, "download:" + error);
        if(this.gameLoader.downloadFile.exists()) {
            this.gameLoader.downloadFile.delete();

        }
        this.gameLoader.reportError(0);
    }
}
