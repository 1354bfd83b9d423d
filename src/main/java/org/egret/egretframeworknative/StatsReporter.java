/*
 * Builds an encrypted JSON statistics payload about the device and app and uploads it on a new
 * thread. rootJson nests deviceJson under "device", so fields that collectDeviceInfo and
 * setRuntimeVersion later put into deviceJson appear in every payload. report builds the payload,
 * flushes the log store, and starts an UploadTask that reads payload and serverUrl from this
 * object.
 */
package org.egret.egretframeworknative;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.egret.android.util.CryptoUtil;
import org.egret.android.util.DigestUtil;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsReporter {
    public enum ReportType {
        DEVICE,
        ERROR,
        VERBOSE;
    }

    private JSONObject deviceJson;
    private JSONObject rootJson;
    static final String TAG = StatsReporter.class.getSimpleName();
    /**
     * Form body "runtime=" plus the encoded ciphertext; null until a build's encryption succeeds.
     */
    String payload;
    /**
     * Package-visible because UploadTask reads it, along with payload, on its own thread.
     */
    String serverUrl;

    public StatsReporter() {
        this.rootJson = new JSONObject();
        this.deviceJson = new JSONObject();
        this.serverUrl = "http://runtime.statistics.example/runtimeStat.php";
        try {
            this.rootJson.put("device", this.deviceJson);
        } catch (JSONException e) {
        }
    }

    private void buildPayload(ReportType type) {
        // Depends on enum order: only ERROR and VERBOSE attach the stored log, and DEVICE sends
        // device fields only, so an earlier report's log is dropped first.
        this.rootJson.remove("log");
        if (type.ordinal() > ReportType.DEVICE.ordinal()) {
            String log = RuntimeContext.getLogContents();
            if (log != null) {
                try {
                    this.rootJson.put("log", log);
                } catch (JSONException e) {
                    return;
                }
            }
        }
        String result = this.encrypt(this.rootJson.toString());
        if (result != null) {
            this.payload = "runtime=" + result;
        }
    }

    // Encrypts the payload with the embedded hex-encoded public key; null if encryption fails.
    private String encrypt(String s) {
        final byte[] key = CryptoUtil.hexToBytes("30819f300d06092a864886f70d010101050003818d0030818902818100e518220c9f14c096ffbce299a54550ab099563f054e5278c283131aa28f5bfc14b6fc03b00b68b279c5264ed91690f161e4bdededa4478502f538d5fa0e0963ca8af1eee6d66b2993d697accec01fadc2dbebc0ca922b18f856da0f1b12da19f6e174057a7e349f1ed552fd5c8ee9730c42b475be0d17c1f35d6a9cc3e3f801f0203010001");
        byte[] encrypted;
        try {
            // The whole JSON text is encrypted in one call with the key bytes; any exception,
            // including from UTF-8 encoding, makes the method return null.
            encrypted = CryptoUtil.encrypt(s.getBytes("UTF-8"), key);
        } catch (Exception e) {
            return null;
        }
        // CryptoUtil.encode turns the ciphertext back into text so it can go into the form body.
        return CryptoUtil.encode(encrypted);
    }

    /**
     * Fills deviceJson from Build constants, the package name and a device id; each call
     * overwrites the previous values.
     */
    public void collectDeviceInfo(Context ctx, String gameId) {
        try {
            PackageManager pm = ctx.getPackageManager();
            String packageName = ctx.getPackageName();
            String deviceId = EgretNativeUI.getDeviceId(ctx);
            this.deviceJson.put("id", deviceId);
            this.deviceJson.put("brand", Build.BRAND);
            this.deviceJson.put("model", Build.MODEL);
            this.deviceJson.put("android", Build.VERSION.RELEASE);
            this.deviceJson.put("package", packageName);
            this.deviceJson.put("gameId", gameId);
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                this.deviceJson.put("version", packageInfo.versionName);
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                this.deviceJson.put("label", pm.getApplicationLabel(appInfo));
            } catch (Exception e) {
                this.deviceJson.put("version", "");
                this.deviceJson.put("label", "");
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Logging at info level also appends the line to the log store when a context exists, before
     * the version is recorded under "runtime".
     */
    public void setRuntimeVersion(String version) {
        try {
            RuntimeContext.info(TAG, String.format("Egret Runtime %s", version));
            this.deviceJson.put("runtime", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Accepts a custom server only if the key matches the salted digest of its URL.
    public void setServer(String url, String key) {
        String verify = DigestUtil.digest(url + "egret.runtime.randomxxxx");
        if (verify.equals(key)) {
            this.serverUrl = url;
        } else {
            // A mismatched key resets to the default URL, so a previously accepted custom server
            // is discarded too.
            this.serverUrl = "http://runtime.statistics.example/runtimeStat.php";
        }
    }

    public void report(ReportType type) {
        this.buildPayload(type);
        // A null payload means no build has yet encrypted successfully, so nothing is flushed or
        // sent.
        if (this.payload != null) {
            RuntimeContext.flush();
            // An empty or null server URL skips the upload, though the flush has already happened.
            if (this.serverUrl != null && !this.serverUrl.isEmpty()) {
                new Thread(new UploadTask(this)).start();
            }
        }
    }
}
