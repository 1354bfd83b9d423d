/*
 * Error-level LogSink: tag and message go to Log.e as they are, with no filtering or formatting
 * added.
 */
package org.egret.egretframeworknative;

import android.util.Log;

/**
 * Writes RuntimeContext's error messages to android Log at error level.
 */
class ErrorSink implements RuntimeContext.LogSink {
    @Override
    public void write(String tag, String msg) {
        Log.e(tag, msg);
    }
}
