/*
 * Polled by running work; true means stop as soon as possible.
 */
package org.egret.runtime.executor;

/**
 * Asked by a running task whether it should stop.
 */
public interface CancelChecker {
    boolean isCancelled();
}
