/*
 * Process-wide singleton holding a named object registry, a log store and a task executor, reached
 * only through static methods. init creates the instance and registers the executor under
 * "executor", and setRootDir then opens the log store in a directory. dispose clears the registry
 * values, flushes and closes the store, and drops the instance. Executor calls catch the
 * NullPointerException raised when no instance exists and log a warning instead, while the logging
 * helpers fall back to sink-only output.
 */
package org.egret.egretframeworknative;

import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.egret.android.util.LogStore;
import org.egret.runtime.executor.TaskExecutor;

public class RuntimeContext {
    private static RuntimeContext instance = null;
    private HashMap<String, Object> objects;
    private LogStore storage;
    private LogLevel logLevel;
    private File rootDir;
    private TaskExecutor executor;

    public static Boolean enabled = false;

    /**
     * The level starts at All, the lowest constant, so messages at every level are both printed
     * and stored.
     */
    private RuntimeContext() {
        this.objects = new HashMap<String, Object>();
        this.storage = new LogStore();
        this.logLevel = LogLevel.All;
        this.executor = new TaskExecutor();
        this.objects.put("executor", this.executor);
    }

    public static void pauseExecutor() {
        try {
            instance.executor.pause();
        } catch (NullPointerException e) {
            warnDisposed();
        }
    }

    public static void stopExecutor() {
        try {
            instance.executor.stop();
        } catch (NullPointerException e) {
            warnDisposed();
        }
    }

    private static void warnDisposed() {
        Log.e("EgretRuntime", "Egret context is disposed!!!");
    }

    public static void startExecutor() {
        try {
            instance.executor.start();
        } catch (NullPointerException e) {
            warnDisposed();
        }
    }

    public static void post(Runnable r) {
        try {
            instance.executor.post(r);
        }catch (NullPointerException e) {
            warnDisposed();
        }
    }

    public static void flush() {
        if (instance != null) {
            instance.storage.flush();
        }
    }

    public static void setRootDir(File rootDir) {
        if (instance != null) {
            instance.rootDir = rootDir;
            instance.storage.open(rootDir);
        }
    }

    /**
     * Calling init again replaces the instance, discarding the previous registry and log store
     * without flushing or closing them.
     */
    public static void init() {
        instance = new RuntimeContext();
    }

    /**
     * Values are nulled rather than removed, so the keys remain until the instance itself is
     * dropped below.
     */
    public static void dispose() {
        if (instance != null) {
            if (instance.objects != null) {
                Iterator<Map.Entry<String, Object>> iter = instance.objects.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Object> entry = iter.next();
                    entry.setValue(null);
                }
            }
            instance.storage.flush();
            instance.storage.close();
            instance.storage = null;
            instance = null;
        }
    }

    /**
     * Returns null and logs the key when there is no instance or the key is null or unregistered;
     * a key registered with a null value returns null without the log.
     */
    public static synchronized Object getObject(String key) {
        if (instance != null && instance.objects != null) {
            if (key != null && instance.objects.containsKey(key)) {
                return instance.objects.get(key);
            }
        }
        Log.e("EgretRuntime", "not found " + key);
        return null;
    }

    public static void putObject(String key, Object obj) {
        instance.objects.put(key, obj);
    }

    /**
     * Looks up the GL view registered as "ui_handler" and queues the runnable on it; with no such
     * view the runnable is silently dropped.
     */
    public static void queueOnGLThread(Runnable r) {
        GL2JNIView view = (GL2JNIView) getObject("ui_handler");
        if (view != null) {
            view.queueEvent(r);
        }
    }

    public static void debug(String tag, String msg) {
        log(tag, msg, LogLevel.Debug, new DebugSink());
    }

    public static void info(String tag, String msg) {
        log(tag, msg, LogLevel.Info, new InfoSink());
    }

    public static void warn(String tag, String msg) {
        log(tag, msg, LogLevel.Warn, new WarnSink());
    }

    public static void error(String tag, String msg) {
        log(tag, msg, LogLevel.Error, new ErrorSink());
    }

    public static String getLogContents() {
        return instance != null ? instance.storage.read() : null;
    }

    // Messages at or above the configured level are also written to the log store.
    private static void log(String tag, String msg, LogLevel level, LogSink sink) {
        // The tag is folded into the message and every line is written under the fixed tag
        // EgretRuntime, e.g. tag BitmapTool and msg x becomes "BitmapTool:x".
        msg = tag + ":" + msg;
        // Without an instance the message still reaches the sink but is never stored.
        if (instance == null) {
            sink.write("EgretRuntime", msg);
            return;
        }
        // compareTo follows declaration order, e.g. with logLevel Warn (3), Info (2) is dropped
        // while Warn and Error are printed and stored; Off would suppress every level.
        if (instance.logLevel.compareTo(level) <= 0) {
            sink.write("EgretRuntime", msg);
            instance.storage.append(msg, level.ordinal());
        }
    }

    /**
     * With an instance the middle part is whatever the log store returns for the name; without one
     * it is empty, giving "error name::reason".
     */
    public static String formatError(String name, String reason) {
        if (instance == null) return "error " + name + "::" + reason;
        return "error " + name + ":" + instance.storage.lookup(name) + ":" + reason;
    }

    private enum LogLevel {
        All,
        Debug,
        Info,
        Warn,
        Error,
        Off
    }

    interface LogSink {
        void write(String tag, String msg);

    }
}
