package org.egret.runtime.net;

/**
 * Handles ResourceUpdater's config response: it fetches the manifest only if parseConfig succeeds,
 * and both parse failures and request failures reach the listener as onError.
 */
class VersionCallback implements NetCallback {
    final ResourceUpdater owner;

    VersionCallback(ResourceUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void onProgress(int completedSize, int totalSize) {
    }

    @Override
    public void onSuccess(String responseText) {
        try {
            owner.parseConfig(responseText);
        } catch (Exception e) {
            e.printStackTrace();
            owner.notifyError(e.getMessage());
            return;
        }

        owner.fetchManifest();
    }

    @Override
    public void onError(String cause) {
        owner.notifyError(cause);
    }
}
