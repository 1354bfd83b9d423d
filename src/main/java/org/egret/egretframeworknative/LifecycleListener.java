/*
 * Callbacks a plugin receives as the host is created, paused, resumed and destroyed.
 */
package org.egret.egretframeworknative;

import android.content.Context;

public interface LifecycleListener {
    public void onCreate(Context context);

    public void onDestory();

    public void onPause();

    public void onResume();

}
