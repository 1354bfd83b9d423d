/*
 * Drives ActivityWatcher under Robolectric and reads its private monitor and watchThread fields
 * through reflection. The monitor must have caught an Activity created after the watcher, and the
 * thread that start() launches must end after stop().
 */
package com.xiaomi.analytics.monitor;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Instrumentation.ActivityMonitor;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ActivityWatcherTest {
    /**
     * A misspelt or renamed field throws NoSuchFieldException, which fails the test instead of
     * returning null.
     */
    static Object field(ActivityWatcher watcher, String name) throws Exception {
        Field field = ActivityWatcher.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(watcher);
    }

    // Only create(): setup() would idle the main looper and run what other tests' threads left on it.
    @Test public void monitorSeesNextActivityAndWatchRunsUntilStop() throws Exception {
        ActivityWatcher watcher = new ActivityWatcher(Robolectric.buildActivity(Activity.class).create().get());
        Activity next = Robolectric.buildActivity(Activity.class).create().get();
        assertSame(next, ((ActivityMonitor) field(watcher, "monitor")).getLastActivity());
        watcher.start();
        Thread thread = (Thread) field(watcher, "watchThread");
        assertTrue(thread.isAlive());
        watcher.stop();
        // The bounded join keeps a thread that ignores stop() from hanging the run; the next
        // assertion then fails.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
