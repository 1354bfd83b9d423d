/*
 * Toggles the window's keep-screen-on flag from lifecycle callbacks; keepScreenOn first checks for
 * a saved Activity, so every callback does nothing without one.
 */
package org.egret.egretframeworknative.plugin.systemidle;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import org.egret.egretframeworknative.LifecycleListener;

/**
 * Keeps the host Activity's screen on while the game runs: set on create and resume, cleared on
 * pause and destroy. A context that is not an Activity has no window, so nothing is kept on.
 */
public class SystemIdlePlugin implements LifecycleListener {

    private Activity activity;

    private void keepScreenOn(boolean on) {
        if (activity == null) {
            return;
        }
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onCreate(Context context) {
        // A non-Activity context leaves the field as it was, so an Activity saved earlier stays in
        // use until onDestory clears it.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        keepScreenOn(true);
    }

    @Override
    public void onDestory() {
        // The flag is cleared before the Activity is dropped; in the other order keepScreenOn
        // would return early and leave the flag set.
        keepScreenOn(false);
        activity = null;
    }

    @Override
    public void onPause() {
        keepScreenOn(false);
    }

    @Override
    public void onResume() {
        keepScreenOn(true);
    }
}
