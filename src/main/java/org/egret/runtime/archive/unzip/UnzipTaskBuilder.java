/*
 * Collects a zip path, a target folder, an executor and a listener, then builds an UnzipTask that
 * holds them. start() queues the task; the executor's worker later calls execute with itself as
 * the cancel checker, and execute hands everything to an Unzipper and extracts on that worker
 * thread. So the listener hears from the worker thread, and stopping the executor cancels an unzip
 * under way.
 */
package org.egret.runtime.archive.unzip;

import org.egret.runtime.archive.ProgressListener;
import org.egret.runtime.archive.Unzipper;
import org.egret.runtime.executor.CancelChecker;
import org.egret.runtime.executor.Task;
import org.egret.runtime.executor.TaskExecutor;

/**
 * Builds a task that unzips a zip file into a folder on a TaskExecutor; the executor's
 * CancelChecker cancels the unzip.
 */
public class UnzipTaskBuilder {
    private final String zipPath;
    private final String targetDir;
    private TaskExecutor executor;
    private ProgressListener listener;

    public UnzipTaskBuilder(String zipPath, String targetDir) {
        this.zipPath = zipPath;
        this.targetDir = targetDir;
    }

    public UnzipTaskBuilder setExecutor(TaskExecutor executor) {
        this.executor = executor;
        return this;
    }

    public UnzipTaskBuilder setListener(ProgressListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The executor must be set before start(), which calls it; the listener is passed on as given.
     */
    public UnzipTask build() {
        return new UnzipTask(this.zipPath, this.targetDir, this.executor, this.listener);
    }

    /**
     * One unzip, run on the executor it was built with.
     */
    public static class UnzipTask implements Task {
        private final String zipPath;
        private final String targetDir;
        private final TaskExecutor executor;
        private final ProgressListener listener;

        UnzipTask(String zipPath, String targetDir, TaskExecutor executor, ProgressListener listener) {
            this.zipPath = zipPath;
            this.targetDir = targetDir;
            this.executor = executor;
            this.listener = listener;
        }

        /**
         * Queues the unzip on the executor.
         */
        public void start() {
            this.executor.execute(this);
        }

        @Override
        public void execute(CancelChecker cancelChecker) {
            // A new Unzipper is built per run, so each execute starts a fresh extraction.
            new Unzipper.Builder(this.zipPath, this.targetDir)
                    .setListener(this.listener)
                    .setCancelChecker(cancelChecker)
                    .build()
                    .extract();
        }
    }
}
