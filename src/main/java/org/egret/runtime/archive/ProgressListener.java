/*
 * Progress counts are ints, so they hold lengths up to Integer.MAX_VALUE.
 */
package org.egret.runtime.archive;

/**
 * Hears how an unzip goes: byte progress, then either completion or an error.
 */
public interface ProgressListener {
    void onComplete();

    void onProgress(int curLen, int totalLen);

    void onError(String message);
}
