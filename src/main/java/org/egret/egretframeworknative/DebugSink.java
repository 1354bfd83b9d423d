/*
 * Debug-level LogSink: tag and message go to Log.d as they are, with no filtering or formatting
 * added.
 */
package org.egret.egretframeworknative;

import android.util.Log;

/**
 * Writes RuntimeContext's debug messages to android Log at debug level.
 */
class DebugSink implements RuntimeContext.LogSink {
    @Override
    public void write(String tag, String msg) {
        Log.d(tag, msg);
    }
}
