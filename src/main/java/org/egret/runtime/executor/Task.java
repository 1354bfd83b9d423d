/*
 * A work item whose execute runs on the executor's worker thread.
 */
package org.egret.runtime.executor;

/**
 * A unit of work run by a TaskExecutor. The checker tells a long task to give up early.
 */
public interface Task {
    void execute(CancelChecker cancelChecker);
}
