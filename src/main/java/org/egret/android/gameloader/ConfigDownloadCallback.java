/*
 * Handles the reply to a config request by URL-decoding and parsing it as JSON, passing the update
 * URL, password and custom options to GameLoader, and then downloading code_url into the same save
 * folder. Any failure, including a missing code_url, reports error code 0.
 */
package org.egret.android.gameloader;

import android.util.Log;

import java.net.URLDecoder;

import org.egret.runtime.net.NetCallback;
import org.json.JSONObject;

class ConfigDownloadCallback implements NetCallback {

    final String savePath;
    final GameLoader gameLoader;

    ConfigDownloadCallback(GameLoader gameLoader, String savePath) {
        this.gameLoader = gameLoader;
        this.savePath = savePath;
    }

    @Override
    public void onProgress(int downloadedBytes, int totalSize) {
    }

    @Override
    public void onSuccess(String response) {
        // the config carries the game password, so its content is not logged
        Log.d(GameLoader.TAG, "config file downloaded");

        try {
            response = URLDecoder.decode(response, "UTF-8");
            JSONObject object = new JSONObject(response);
            String codeUrl = object.getString("code_url");
            // The options are applied before the download starts, so the password option is
            // already set when the archive is later decrypted.
            this.gameLoader.applyUpdateUrl(object);
            this.gameLoader.applyPasswordOption(object);
            this.gameLoader.applyCustomParams(object);
            this.gameLoader.download(codeUrl, this.savePath);
        } catch (Exception e) {
            e.printStackTrace();
            this.gameLoader.reportError(0);
        }
    }


    @Override
    public void onError(String error) {
        this.gameLoader.reportError(0);
    }
}
