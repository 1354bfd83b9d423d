/*
 * Wraps a request's settings as a Task so the executor can run it; execute builds a fresh
 * RequestBuilder and sends it on the worker thread.
 */
package org.egret.runtime.net;

import org.egret.runtime.executor.CancelChecker;
import org.egret.runtime.executor.Task;

/**
 * A task that sends one request on the executor's thread and reports to its callback.
 */
public class NetRequest implements Task {
    private final String url;
    private final String savePath;
    private final String tag;
    private final String postData;
    private final NetCallback callback;

    /**
     * A null savePath gives the body as text; a null postData makes it a GET.
     */
    public NetRequest(String url, String savePath, String tag, String postData, NetCallback callback) {
        this.url = url;
        this.savePath = savePath;
        this.tag = tag;
        this.postData = postData;
        this.callback = callback;
    }

    @Override
    public void execute(CancelChecker cancelChecker) {
        // The executor's checker is passed in, so stopping the executor cancels the request before
        // it connects or between buffer reads; tag only names it in the log.
        new RequestBuilder.Builder(url).savePath(savePath).tag(tag).postData(postData)
                .cancelChecker(cancelChecker).callback(callback).build().send();
    }
}
