/*
 * Forwards unzip events to GameLoader. Completion commits the download and reports success only if
 * the commit succeeds, and an error deletes the archive and reports code 1.
 */
package org.egret.android.gameloader;

import org.egret.runtime.archive.ProgressListener;

class UnzipCallback implements ProgressListener {
    final GameLoader gameLoader;

    UnzipCallback(GameLoader gameLoader) {
        this.gameLoader = gameLoader;
    }

    @Override
    public void onComplete() {
        if(this.gameLoader.commitDownload()) {
            this.gameLoader.reportSuccess();
        }
    }

    @Override
    public void onProgress(int curLen, int totalLen) {
        // The int counts widen to the long parameters of reportUnzipProgress.
        this.gameLoader.reportUnzipProgress(curLen, totalLen);
    }

    @Override
    public void onError(String message) {
        if(this.gameLoader.downloadFile.exists()){
            this.gameLoader.downloadFile.delete();
        }
        this.gameLoader.reportError(1);
    }
}
