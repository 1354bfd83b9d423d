package com.xiaomi.analytics.monitor;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Instrumentation.ActivityMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityWatcherTest {
    static Object get(Object watcher, String name) throws Exception {
        var field = ActivityWatcher.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(watcher);
    }

    @Test public void monitorSeesNextActivityAndWatchRunsUntilStop() throws Exception {
        ActivityWatcher watcher = new ActivityWatcher(Robolectric.buildActivity(Activity.class).setup().get());
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(next, ((ActivityMonitor) get(watcher, "monitor")).getLastActivity());
        watcher.start();
        Thread thread = (Thread) get(watcher, "watchThread");
        assertTrue(thread.isAlive());
        watcher.stop();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
