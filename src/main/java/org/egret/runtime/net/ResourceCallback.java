package org.egret.runtime.net;

/**
 * One callback per resource. index holds the total resource count, and the success that brings
 * completedCount to it reports overall success. Each error is forwarded on its own.
 */
class ResourceCallback implements NetCallback {
    final ResourceUpdater owner;
    final int index;
    final String url;

    ResourceCallback(ResourceUpdater owner, int index, String url) {
        this.owner = owner;
        this.index = index;
        this.url = url;
    }

    @Override
    public void onProgress(int completedSize, int totalSize) {
        owner.notifyProgress(url, completedSize, totalSize);
    }

    @Override
    public void onSuccess(String responseText) {
        ++owner.completedCount;

        if (owner.completedCount == index) {
            owner.notifySuccess();
        }
    }

    @Override
    public void onError(String cause) {
        owner.notifyError(cause);
    }
}
