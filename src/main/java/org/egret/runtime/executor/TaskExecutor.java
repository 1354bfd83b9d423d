/*
 * Keeps a FIFO of tasks and runnables guarded by the executor's own monitor; execute, post, start,
 * pause and stop change it and call notifyAll to wake the worker. The worker loops on next(),
 * which blocks until the executor is started and the queue has an item, or until that worker is
 * cancelled. Items run outside the lock, so calls from other threads are not held up by a running
 * task.
 */
package org.egret.runtime.executor;

import java.util.LinkedList;

/**
 * Runs queued tasks and runnables in order on one worker thread. Nothing runs before start();
 * pause() holds the queue after the running item, start() goes on, and stop() ends the worker,
 * drops the queue and cancels the running task.
 */
public class TaskExecutor {
    private static final String TAG = "TaskExecutor";

    private final LinkedList<Object> queue = new LinkedList<Object>();
    private Worker worker;
    private boolean started;

    public synchronized void execute(Task task) {
        queue.add(task);
        notifyAll();
    }

    public synchronized void post(Runnable r) {
        queue.add(r);
        notifyAll();
    }

    public synchronized void start() {
        started = true;
        if (worker == null) {
            worker = new Worker();
            // A second start() while a worker lives only wakes it; after stop() the field is null,
            // so a new thread is made.
            new Thread(worker, TAG).start();
        }
        notifyAll();
    }

    public synchronized void pause() {
        started = false;
    }

    public synchronized void stop() {
        started = false;
        queue.clear();
        if (worker != null) {
            // The old thread still holds its Worker, so flagging it lets a task in progress see
            // isCancelled() as true and makes next() return null, ending that thread even while a
            // new one starts.
            worker.cancelled = true;
            worker = null;
        }
        notifyAll();
    }

    // Waits for the next item; null once this worker is stopped.
    private synchronized Object next(Worker w) {
        while (!w.cancelled && (!started || queue.isEmpty())) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        return w.cancelled ? null : queue.removeFirst();
    }

    // One per worker thread: stop() turns it true for the task that thread is running.
    private class Worker implements Runnable, CancelChecker {
        volatile boolean cancelled;

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void run() {
            Object item;
            while ((item = next(this)) != null) {
                if (item instanceof Task) {
                    ((Task) item).execute(this);
                } else {
                    ((Runnable) item).run();
                }
            }
        }
    }
}
