package org.egret.runtime.net;

/**
 * One callback per resource. The success that brings completedCount to totalCount reports overall
 * success. Each error is forwarded on its own.
 */
class ResourceCallback implements NetCallback {
    final ResourceUpdater owner;
    final int totalCount;
    final String url;

    ResourceCallback(ResourceUpdater owner, int totalCount, String url) {
        this.owner = owner;
        this.totalCount = totalCount;
        this.url = url;
    }

    @Override
    public void onProgress(int completedSize, int totalSize) {
        owner.notifyProgress(url, completedSize, totalSize);
    }

    @Override
    public void onSuccess(String responseText) {
        ++owner.completedCount;

        if (owner.completedCount == totalCount) {
            owner.notifySuccess();
        }
    }

    @Override
    public void onError(String cause) {
        owner.notifyError(cause);
    }
}
