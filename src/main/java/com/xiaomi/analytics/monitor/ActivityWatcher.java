/*
 * Registers an activity monitor with the Instrumentation of a given Activity and runs a background
 * thread that loops until it is interrupted. The constructor reaches the Instrumentation through
 * reflection, while start and stop only manage the thread.
 */
package com.xiaomi.analytics.monitor;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.IntentFilter;

import java.lang.reflect.Field;

public class ActivityWatcher {

    /**
     * Built with no intent filter, no result and blocking off, and registered in the constructor.
     */
    private Instrumentation.ActivityMonitor monitor = new Instrumentation.ActivityMonitor((IntentFilter) null, null, false);
    private Instrumentation instrumentation;
    private WatchThread watchThread = null;

    public ActivityWatcher(Activity activity) {
        try {
            // The field is private to android.app.Activity, not declared by its subclasses.
            Field field = Activity.class.getDeclaredField("mInstrumentation");
            field.setAccessible(true);
            // If the lookup or cast fails, the exception is printed and the monitor is not added.
            this.instrumentation = (Instrumentation) field.get(activity);
            this.instrumentation.addMonitor(this.monitor);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void start() {
        if (this.watchThread != null) {
            // The old thread is interrupted first because the field is overwritten below, and an
            // uninterrupted old loop would keep running with no reference left to stop it.
            this.watchThread.interrupt();
        }

        this.watchThread = new WatchThread();
        this.watchThread.start();
    }

    public void stop() {
        if (this.watchThread != null) {
            this.watchThread.interrupt();
        }

    }

    private class WatchThread extends Thread {
        @Override
        public void run() {
            // spins until the thread is interrupted
            while (!this.isInterrupted()) {
            }
        }
    }
}
