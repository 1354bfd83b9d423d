package org.egret.egretframeworknative;

import android.util.Log;

/**
 * Writes RuntimeContext's warn messages to android Log at warning level.
 */
class WarnSink implements RuntimeContext.LogSink {
    @Override
    public void write(String tag, String msg) {
        Log.w(tag, msg);
    }
}
