package org.egret.egretframeworknative;

import android.util.Log;

/**
 * Writes RuntimeContext's info messages to android Log at info level.
 */
class InfoSink implements RuntimeContext.LogSink {
    @Override
    public void write(String tag, String msg) {
        Log.i(tag, msg);
    }
}
