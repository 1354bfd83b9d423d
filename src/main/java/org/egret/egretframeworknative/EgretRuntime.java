/*
 * Builds the runtime's Android objects in init and drives their life cycle afterwards. init has to
 * run first, because every other method uses the view, frame layout or plugin manager it creates.
 * It picks the root folder, starts the executor and publishes shared objects in RuntimeContext
 * under fixed names. onPause and onResume run their steps in roughly reverse order, and stop tears
 * everything down once.
 */
package org.egret.egretframeworknative;

import android.content.Context;
import android.widget.FrameLayout;

import java.io.File;

import org.egret.android.gameloader.GameLoader;
import org.egret.egretframeworknative.egretjni.EGTAudioEngine;
import org.egret.egretframeworknative.egretjni.FileTool;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.egretframeworknative.engine.GameOptions;
import org.egret.egretframeworknative.gamesourcetool.EgretGameZipManager;
import org.egret.runtime.executor.TaskExecutor;
import org.egret.runtime.net.NetContext;

/**
 * Wires the runtime for one engine: the context and its shared objects, the GL view inside its
 * frame layout, audio, the statistics report and the plugins; and passes pause, resume, reload and
 * stop on to them.
 */
public class EgretRuntime {
    private static final String RUNTIME_VERSION = "1.0.0";
    private EgretFrameLayout frameLayout;
    private GL2JNIView glView;
    private PluginManager pluginManager;
    private String egretRoot;
    // Whether the music played when the host paused: only then does the host's resume restart it.
    private boolean musicPlaying;

    public static String getRuntimeVersion() {
        return RUNTIME_VERSION;
    }

    public void init(Context context, EgretGameEngineBase engine) {
        RuntimeContext.init();
        // A root set in the game options wins. Otherwise the app's private files folder is used.
        this.egretRoot = GameOptions.getInstance().getStringOption("egret.runtime.egretRoot");
        if (this.egretRoot == null) {
            this.egretRoot = context.getFilesDir().getAbsolutePath();
        }
        RuntimeContext.setRootDir(new File(this.egretRoot));
        // Started before the net context is built, which takes the object stored under "executor"
        // from the context.
        RuntimeContext.startExecutor();
        FileTool.setAssetManager(context.getAssets());

        this.glView = new GL2JNIView(context);
        this.frameLayout = new EgretFrameLayout(context);
        this.frameLayout.addView(this.glView);
        // The GL view goes into the layout first, because the host shows the layout returned by
        // getFrameLayout.
        RuntimeContext.putObject("ui_handler", this.glView);

        GameLoader gameLoader = new GameLoader();
        gameLoader.setListener(new EgretGameZipManager());
        RuntimeContext.putObject("game_loader", gameLoader);
        RuntimeContext.putObject("net_context", new NetContext((TaskExecutor) RuntimeContext.getObject("executor")));
        RuntimeContext.putObject("data", new StatsReporter());
        RuntimeContext.post(new StatsInitTask(this, context));

        EGTAudioEngine.initEGTAudioEngine(context);
        this.pluginManager = new PluginManager(context, engine);
        this.pluginManager.notifyCreate();
    }

    public FrameLayout getFrameLayout() {
        return this.frameLayout;
    }

    public void onPause() {
        this.glView.onPause();
        // Read before pausing, since isBackgroundMusicPlaying returns false once the music is
        // paused.
        this.musicPlaying = EGTAudioEngine.isBackgroundMusicPlaying();
        EGTAudioEngine.pauseBackgroundMusic();
        EGTAudioEngine.pauseAllEffects();
        this.pluginManager.notifyPause();
        RuntimeContext.pauseExecutor();
    }

    public void onResume() {
        // Restarting the executor first lets tasks queued by the plugins or the resumed view run.
        RuntimeContext.startExecutor();
        this.pluginManager.notifyResume();
        if (this.musicPlaying) {
            EGTAudioEngine.resumeBackgroundMusic();
        }
        EGTAudioEngine.resumeAllEffects();
        this.glView.onResume();
    }

    public void reload() {
        this.glView.reload();
    }

    /**
     * Ends the plugins, audio, executor and view and disposes the context. Runs once: a second call,
     * as destroy after stop, does nothing.
     */
    public void stop() {
        // pluginManager is cleared below, so its being null marks a runtime already stopped, or
        // never started.
        if (this.pluginManager == null) {
            return;
        }
        this.pluginManager.notifyDestroy();
        this.pluginManager = null;
        EGTAudioEngine.end();
        RuntimeContext.stopExecutor();
        // Detaching the view, when it is shown, ends its GL thread.
        this.frameLayout.removeView(this.glView);
        // The shared instance is cleared only when it is this view, so a newer runtime's view is
        // left alone.
        if (GL2JNIView.instance == this.glView) {
            GL2JNIView.instance = null;
        }
        RuntimeContext.dispose();
    }

    public void destroy() {
        stop();
    }

    /**
     * Deletes the game cache folder, egretRoot/game. Does nothing before init.
     */
    public void deleteCache() {
        if (this.egretRoot != null) {
            delete(new File(this.egretRoot, "game"));
        }
    }

    /**
     * Deletes children before their folder, since File.delete fails on a folder that isn't empty.
     * A plain file has no listing and is deleted straight away. Failed deletions are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
