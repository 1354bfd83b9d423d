package org.egret.runtime.net;

import java.util.HashMap;

/**
 * Second step: parse the manifest, drop files already present, then start the downloads. A parse
 * or path failure here is reported to the listener as an error.
 */
class ManifestCallback implements NetCallback {
    final ResourceUpdater owner;

    ManifestCallback(ResourceUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void onProgress(int completedSize, int totalSize) {
    }

    @Override
    public void onSuccess(String responseText) {
        try {
            HashMap<String, String> manifest = owner.parseManifest(responseText);
            owner.removeIgnored(manifest);
            owner.downloadResources(manifest);
        } catch (Exception e) {
            e.printStackTrace();
            owner.notifyError(e.getMessage());
        }
    }

    @Override
    public void onError(String cause) {
        owner.notifyError(cause);
    }
}
