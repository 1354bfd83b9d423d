/*
 * Fetches a game either directly as a zip archive or through a JSON config that points at one,
 * optionally decrypts it, unzips it into a folder and records which archive is installed. Events
 * reach a listener object through reflective calls by method name. Across the asynchronous steps,
 * downloadFile names the archive in flight, while gameUrl and versionFile let a repeat request for
 * the same URL skip the work. download comes first, the zip callback then calls unzipAndLoad, and
 * the unzip callback calls commitDownload.
 */
package org.egret.android.gameloader;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.egret.android.util.FileCipher;
import org.egret.android.util.FileUtil;
import org.egret.android.util.ReflectUtil;
import org.egret.egretframeworknative.RuntimeContext;
import org.egret.egretframeworknative.egretjni.FileTool;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.egret.egretframeworknative.engine.GameOptions;
import org.egret.runtime.archive.unzip.UnzipTaskBuilder;
import org.egret.runtime.executor.TaskExecutor;
import org.egret.runtime.net.DownloadTask;
import org.egret.runtime.net.NetRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class GameLoader {

    static String TAG = GameLoader.class.getName();
    /**
     * Any object; the report methods call its onStart, onProgress, onUnzipProgress, onSuccess,
     * onError and onGameStart by name, with the parameter types each report method gives.
     */
    private Object listener = null;

    /**
     * Archive being handled, named by the millisecond time it was created; it is replaced by the
     * decrypted copy when a password is set and deleted on commit or failure.
     */
    File downloadFile;
    private File versionFile;
    private String gameUrl;

    void reportProgress(String url, int cur, int total) {
        Class<?>[] parameterTypes = new Class<?>[]{String.class, int.class, int.class};
        Object[] args = new Object[]{url, cur, total};
        ReflectUtil.invokeMethod(listener, "onProgress", parameterTypes, args);
    }

    void reportSuccess() {
        ReflectUtil.invokeMethod(listener, "onSuccess", null, null);
    }

    private void reportGameStart() {
        ReflectUtil.invokeMethod(listener, "onGameStart", null, null);
    }

    /**
     * 开始游戏, 通知监听器 onGameStart
     */
    public void startGame() {
        reportGameStart();
    }

    /**
     * 设置下载进度等回调的监听器
     */
    public void setListener(Object listener) {
        this.listener = listener;
    }

    /**
     * 开始下载游戏
     *
     * @param gameUrl   游戏地址, 可以是zip包, 也可以是一个配置文件
     * @param localPath 游戏文件保存的文件夹
     */
    public void download(String gameUrl, String localPath) {

        // Anything ending in .zip, or with .zip followed by a query such as game.zip?v=2, counts
        // as an archive; any other URL, for example game.json, is treated as a config.
        if (gameUrl.endsWith(".zip") || gameUrl.contains(".zip?")) {
            downloadZip(gameUrl, localPath);
        } else {
            downloadConfig(gameUrl, localPath);
        }
    }

    private void downloadConfig(String configUrl, final String localPath) {

        final String deviceId = EgretNativeUI.getHashDeviceId();
        StringBuilder sb = new StringBuilder();
        sb.append(configUrl);

        String separator = "?";
        //url本来就有?, 就链接上一个&
        if (configUrl.contains("?")) {
            // For cfg.json?a=1 the result is cfg.json?a=1&egretDeviceId=<id>, and for cfg.json it
            // is cfg.json?egretDeviceId=<id>.
            separator = "&";
        }
        sb.append(separator);
        sb.append("egretDeviceId=");
        sb.append(deviceId);
        String url = sb.toString();
        Log.d(TAG, "download config file " + url);
        TaskExecutor executor = (TaskExecutor) RuntimeContext.getObject("executor");
        // With no executor in RuntimeContext the request is dropped and the listener gets no
        // event.
        if (executor != null) {
            NetRequest download = new NetRequest(url, null, null, null, new ConfigDownloadCallback(this, localPath));
            executor.execute(download);
        }
    }

    void applyCustomParams(JSONObject object) {
        if (object.has("customParams")) {
            try {
                JSONObject customParams = object.getJSONObject("customParams");
                // Each value is read as a string and set as a runtime option; a JSONException ends
                // the loop but keeps the options already set.
                Iterator<?> keys = customParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    String value = customParams.getString(key);
                    GameOptions.getInstance().setOption(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    void applyUpdateUrl(JSONObject configObject) {

        try {
            // getString throws when code_url is absent, which skips the native call, and a missing
            // update_url is passed on as an empty string.
            String codeUrl = configObject.getString("code_url");
            String updateUrl = configObject.optString("update_url", null);
            if (null != codeUrl && !codeUrl.isEmpty()) {
                if (updateUrl == null) {
                    updateUrl = "";
                }
                JniShell.setGameUpdateUrl(codeUrl, updateUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void applyPasswordOption(JSONObject configObject) {
        try {
            // An absent password throws and is caught here, so no new password option is set.
            String pwd = configObject.getString("password");
            if (null != pwd && !pwd.isEmpty()) {
                GameOptions.getInstance().setOption("egret.runtime.password", pwd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isVersionMatched() {

        String version = FileUtil.readString(this.versionFile);
        // The result is true only when the stored text and the URL are both non-null and equal
        // after trimming.
        if (null != version && gameUrl != null) {
            if (version.trim().equals(gameUrl.trim())) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    private void downloadZip(String gameUrl, String localPath) {

        Log.d(TAG, "download zip file :" + gameUrl);
        // onStart is sent before the cache check, so a cached game still gets onStart followed
        // directly by onSuccess.
        reportStart();

        this.gameUrl = gameUrl;
        this.versionFile = new File(localPath, "game_code_version");
        if (isVersionMatched()) {

            reportSuccess();
            return;
        }

        this.downloadFile = new File(localPath, String.valueOf(System.currentTimeMillis()));

        TaskExecutor executor = (TaskExecutor) RuntimeContext.getObject("executor");
        if (executor != null) {
            DownloadTask download = new DownloadTask(gameUrl, this.downloadFile.getAbsolutePath(), null, new ZipDownloadCallback(this, localPath, gameUrl));
            executor.execute(download);
        }
    }

    private void reportStart() {
        ReflectUtil.invokeMethod(listener, "onStart", null, null);
    }

    /**
     * An IOException is only printed, which can leave the target file absent or incomplete for the
     * unzip step.
     */
    private static void copyAssetToFile(String from, String to) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = FileTool.getAssetManager().open(from);
            out = new FileOutputStream(new File(to));
            FileUtil.copyStream(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(in);
            FileUtil.closeQuietly(out);
        }
    }

    private boolean tryLoadCachedGame(String zipPath, String localDir) {

        // Paths starting with / are files already on disk, as passed by ZipDownloadCallback; they
        // skip the cache check and keep the current downloadFile and gameUrl.
        if (zipPath.startsWith("/")) {
            // 绝对路径, 例如 /storage/emulated/0/game.zip 或者 /system/game.zip
            return false;
        }
        // A relative path names an asset and becomes the version key, so a matching version file
        // means this asset is already unpacked.
        this.gameUrl = zipPath;
        this.versionFile = new File(localDir, "game_code_version");
        if (isVersionMatched()) {

            reportSuccess();
            return true;
        }
        this.downloadFile = new File(localDir, String.valueOf(System.currentTimeMillis()));
        copyAssetToFile(this.gameUrl, this.downloadFile.getAbsolutePath());
        return false;
    }

    /**
     * The steps run in order: cache check or asset copy, optional decryption, then an asynchronous
     * unzip into versionPath handled by UnzipCallback. A missing executor ends the call with no
     * event.
     */
    public void unzipAndLoad(String fileName, String versionPath) {

        if (tryLoadCachedGame(fileName, versionPath)) {
            return;
        }

        if (!decryptZipFile(versionPath)) {
            return;
        }

        TaskExecutor executor = (TaskExecutor) RuntimeContext.getObject("executor");
        if(executor == null) {
            return;
        }

        new UnzipTaskBuilder(this.downloadFile.getAbsolutePath(), versionPath).setExecutor(executor).setListener(new UnzipCallback(this)).build().start();
    }

    private boolean decryptZipFile(String versionPath) {
        String password = GameOptions.getInstance().getStringOption("egret.runtime.password");

        if (null == password || password.isEmpty()) {
            return true;
        }

        // The native encode turns the password into the cipher key.
        String md5Password = JniShell.encode(password);

        // Appending 1 to the millisecond name keeps this file apart from a timestamp-named archive
        // created in the same millisecond and the same folder.
        File decryptedFile = new File(versionPath, System.currentTimeMillis() + "1");
        try {
            FileCipher cipher = new FileCipher(md5Password);
            cipher.process(decryptedFile, this.downloadFile);
        } catch (Exception ex) {
            ex.printStackTrace();
            decryptedFile.delete();
            this.downloadFile.delete();
            // Code 1 marks decryption and unzip failures, and code 0 marks download and config
            // failures.
            reportError(1);
            return false;
        }
        this.downloadFile.delete();
        // The encrypted archive is deleted and the decrypted copy takes its place for the unzip
        // step.
        this.downloadFile = decryptedFile;
        return true;
    }

    void reportUnzipProgress(long cur, long total) {
        Class<?>[] parameterTypes = new Class<?>[]{long.class, long.class};
        Object[] args = new Object[]{cur, total};
        ReflectUtil.invokeMethod(listener, "onUnzipProgress", parameterTypes, args);
    }

    void reportError(int errorCode) {
        Class<?>[] parameterTypes = new Class<?>[]{int.class};
        Object[] args = new Object[]{errorCode};
        ReflectUtil.invokeMethod(listener, "onError", parameterTypes, args);
    }

    boolean commitDownload()
    {
        // The result is true only when the archive is deleted and the version file is written.
        // Because of the short circuit, a failed delete leaves the version file unchanged.
        return this.downloadFile.delete() && FileUtil.writeString(this.versionFile, this.gameUrl);
    }

}
