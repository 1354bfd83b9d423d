/*
 * Updates game resources through a chain of network callbacks. start announces onStart and fetches
 * a JSON config from rootUrl; VersionCallback reads update_url and requests
 * updateUrl/all.manifest. ManifestCallback parses that manifest, drops entries already present in
 * resourceDir and downloads the rest, and ResourceCallback counts completions until overall
 * success. Each listener event is posted to the main looper, so the listener runs on the main
 * thread.
 */
package org.egret.runtime.net;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.egret.android.util.FileUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceUpdater {
    protected static final String TAG = ResourceUpdater.class.getSimpleName();

    public interface UpdateListener {
        void onStart();

        void onProgress(String url, int downloadSize, int totalSize);

        void onSuccess();

        void onError(String cause);
    }

    private String updateUrl;
    private final String rootUrl;
    private final String resourceDir;
    final UpdateListener listener;
    /**
     * Increased by each ResourceCallback success and compared with the manifest size;
     * downloadResources resets it.
     */
    volatile int completedCount;
    private final Handler handler;
    private final NetContext netContext;

    public ResourceUpdater(Context context, String rootUrl, String appKey, String versionName, NetContext netContext, UpdateListener listener) {
        handler = new Handler(context.getMainLooper());
        this.rootUrl = rootUrl;
        // For appKey "k" and versionName "1.0", this gives "k/1.0/game/resource".
        resourceDir = String.format("%s/%s/game/resource", appKey, versionName);
        this.listener = listener;
        this.netContext = netContext;
    }

    private void postRunnable(Runnable runnable) {
        handler.post(runnable);
    }

    final void notifyProgress(String resource, int completedSize, int totalSize) {
        if (listener != null) {
            postRunnable(new ProgressNotifier(this, resource, completedSize, totalSize));
        }
    }

    void removeIgnored(HashMap<String, String> manifest) {
        // Names are compared with manifest keys, the "<v>_<s>" names, so a file counts as present
        // only under that exact name.
        String[] ignored = FileUtil.listFileNames(resourceDir);
        if (ignored != null) {
            for (String ignoredName : ignored) {
                manifest.remove(ignoredName);
            }
        }
    }

    private void fetchVersion() {
        NetRequest request = new NetRequest(rootUrl, null, null, null, new VersionCallback(this));
        netContext.executeRequest(request);
    }

    final void fetchManifest() {
        NetRequest request = new NetRequest(String.format("%s/all.manifest", updateUrl), null, null, null, new ManifestCallback(this));
        netContext.executeRequest(request);
    }

    final void notifyError(String cause) {
        if (listener != null) {
            postRunnable(new ErrorNotifier(this, cause));
        }
    }

    private void notifyStart() {
        if (listener != null) {
            postRunnable(new StartNotifier(this));
        }
    }

    private void checkPath(String path) throws Exception {
        if (path.contains("..")) {
            throw new Exception("Illegal path: it contains the '..' pattern!");
        }
    }

    final void notifySuccess() {
        if (listener != null) {
            postRunnable(new SuccessNotifier(this));
        }
    }

    public void start() {
        notifyStart();
        fetchVersion();
    }

    protected void parseConfig(String response) throws Exception {
        JSONObject config = new JSONObject(response);
        updateUrl = config.getString("update_url");
        checkPath(updateUrl);

        if (updateUrl.endsWith("/")) {
            updateUrl = updateUrl.substring(0, updateUrl.length() - 1);
        }
    }

    protected void downloadResources(HashMap<String, String> manifest) throws Exception {
        // An empty manifest, including one emptied by removeIgnored, reports success at once.
        if (manifest.isEmpty()) {
            notifySuccess();
        } else {
            completedCount = 0;
            int totalCount = manifest.size();
            String resourceUrl;
            String savePath;

            for (Map.Entry<String, String> entry : manifest.entrySet()) {
                resourceUrl = String.format("%s/resource/%s", updateUrl, entry.getKey());
                savePath = String.format("%s/%s", resourceDir, entry.getKey());
                // A ".." throws out of the loop, after downloads for earlier entries have already
                // started; ManifestCallback reports the error.
                checkPath(resourceUrl);
                checkPath(savePath);

                ResourceCallback callback = new ResourceCallback(this, totalCount, resourceUrl);
                // A null task means an identical download is running; the callback has joined it
                // and still counts toward completion.
                DownloadTask task = netContext.getDownloadManager().createTask(resourceUrl, savePath, null, callback);
                if (task != null) {
                    netContext.executeTask(task);
                }
            }
        }
    }

    protected HashMap<String, String> parseManifest(String response) throws JSONException {
        JSONObject manifestObj = new JSONObject(response);
        HashMap<String, String> manifest = new HashMap<>();

        Iterator<String> it = manifestObj.keys();
        String name;

        while (it.hasNext()) {
            name = it.next();

            JSONObject fileInfo = manifestObj.getJSONObject(name);
            String version = fileInfo.getString("v");
            String size = fileInfo.getString("s");
            // {"a.png":{"v":"3","s":"120"}} gives key "3_120" with value "a.png"; downloads use
            // only the key, and entries with the same v and s collapse into one.
            String newName = String.format("%s_%s", version, size);
            manifest.put(newName, name);
        }

        return manifest;
    }
}
