package org.egret.runtime.executor;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TaskExecutor: order on its own thread; stop cancels the running task and drops the queue. */
@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {
    @Test public void runsInOrderAndStopCancels() throws Exception {
        TaskExecutor executor = new TaskExecutor();
        Thread caller = Thread.currentThread();
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch running = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        executor.execute(c -> ran.add("task"));
        executor.post(() -> ran.add("runnable " + (Thread.currentThread() != caller)));
        executor.execute(c -> {
            running.countDown();
            long end = System.nanoTime() + SECONDS.toNanos(5);
            while (!c.isCancelled() && System.nanoTime() < end) Thread.yield();
            if (c.isCancelled()) cancelled.countDown();
        });
        executor.post(() -> ran.add("dropped"));
        executor.start();
        assertTrue(running.await(5, SECONDS));
        executor.stop();
        assertTrue(cancelled.await(5, SECONDS));
        assertEquals(Arrays.asList("task", "runnable true"), ran);
    }
}
