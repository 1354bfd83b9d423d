/*
 * Calls arrive on the thread that runs the request; for a NetRequest that is the executor's worker
 * thread.
 */
package org.egret.runtime.net;

/**
 * Receives the events of one request: cumulative progress, then either success or error.
 */
public interface NetCallback {
    /**
     * completedSize is cumulative; totalSize is the content length, -1 when unknown.
     */
    void onProgress(int completedSize, int totalSize);

    /**
     * responseText is the saved file's path when the body went to a file, else the body as text.
     */
    void onSuccess(String responseText);

    /**
     * cause holds the request's tag, url and reason as RequestBuilder.reportError formats them.
     */
    void onError(String cause);
}
