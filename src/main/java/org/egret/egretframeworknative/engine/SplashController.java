/*
 * Posts every loading-view change to the UI thread through EgretNativeUI, so callers on any thread
 * can add, update or remove the view. init and setLoadingView supply the layout and the view;
 * until both are set, add and remove do nothing. Updates reach the view through ReflectUtil under
 * the method names from EgretGameEngineBase.GameEngineMethod. dispose clears both fields, so add
 * and remove runnables still queued find nulls and do nothing.
 */
package org.egret.egretframeworknative.engine;

import android.view.View;
import android.widget.FrameLayout;

import org.egret.android.util.ReflectUtil;

/**
 * Shows the host's loading view over the game and passes it the game zip's progress, success and
 * error. Every change runs on the UI thread; the view's update methods are called by reflection.
 */
public class SplashController {
    private FrameLayout frameLayout;
    private View loadingView;

    /**
     * The engine is not kept; the loading view is shown in frameLayout.
     */
    public void init(FrameLayout frameLayout, EgretGameEngineBase engine) {
        this.frameLayout = frameLayout;
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    /**
     * Adds the loading view to the frame layout unless it is already in a layout.
     */
    public void addLoadingView() {
        EgretNativeUI.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The parent check keeps a repeated add from putting the view into a layout a
                // second time, since Android refuses to add a view that already has a parent.
                if (frameLayout != null && loadingView != null && loadingView.getParent() == null) {
                    frameLayout.addView(loadingView);
                }
            }
        });
    }

    public void removeLoadingView() {
        EgretNativeUI.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (frameLayout != null && loadingView != null) {
                    frameLayout.removeView(loadingView);
                }
            }
        });
    }

    public void onLoadingViewProgress(float percent) {
        // The percent goes with a float.class signature so reflection looks for a method taking a
        // primitive float, not a Float.
        callLoadingView(EgretGameEngineBase.GameEngineMethod.ON_GAME_ZIP_UPDATE_PROGRESS,
                new Class[]{float.class}, new Object[]{percent});
    }

    public void onLoadingViewSuccess() {
        callLoadingView(EgretGameEngineBase.GameEngineMethod.ON_GAME_ZIP_UPDATE_SUCCESS, null, null);
    }

    public void onLoadingViewError() {
        callLoadingView(EgretGameEngineBase.GameEngineMethod.ON_GAME_ZIP_UPDATE_ERROR, null, null);
    }

    /**
     * Drops the frame layout and the loading view; later calls change nothing.
     */
    public void dispose() {
        this.frameLayout = null;
        this.loadingView = null;
    }

    private void callLoadingView(final String method, final Class[] types, final Object[] args) {
        EgretNativeUI.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The field is read when the runnable runs, not when it is posted, so a view set
                // or cleared in between is the one used.
                ReflectUtil.invokeMethod(loadingView, method, types, args);
            }
        });
    }
}
