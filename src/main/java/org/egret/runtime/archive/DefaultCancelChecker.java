/*
 * Answers false on every check; the builder passed in is not kept, so nothing can switch it to
 * cancelled.
 */
package org.egret.runtime.archive;

import org.egret.runtime.executor.CancelChecker;

/**
 * The cancel checker an Unzipper.Builder starts with: the unzip is never cancelled.
 */
class DefaultCancelChecker implements CancelChecker {

    DefaultCancelChecker(Unzipper.Builder builder) {
    }

    @Override
    public boolean isCancelled() {
        return false;
    }
}
