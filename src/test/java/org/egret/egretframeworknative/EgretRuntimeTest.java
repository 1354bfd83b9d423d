package org.egret.egretframeworknative;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.egret.android.gameloader.JniShell;
import org.egret.android.util.FileUtil;
import org.egret.bridge.core.RuntimeInterfaceBridge;
import org.egret.egretframeworknative.egretjni.EGTAudioEngine;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.runtime.nest.Nest;
import org.egret.runtime.nest.NestProxy;
import org.egret.stub.EngineStub;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The runtime as a host Activity drives it; RuntimeContext, GameOptions and the bridge are process-wide, so each test resets them. */
@RunWith(RobolectricTestRunner.class)
public class EgretRuntimeTest {
    static final String TYPE = "egret.runtime.libraryLoaderType";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    EgretGameEngineBase engine = new EgretGameEngineBase();
    final List<String> heard = new ArrayList<>();
    File root;

    @Before public void setUp() throws Exception {
        RuntimeContext.dispose();
        RuntimeInterfaceBridge.release();
        EngineStub.clear();
        root = tmp.newFolder();
    }

    @After public void tearDown() { engine.game_engine_destory(); }

    void init(Object... options) {
        HashMap<String, Object> map = new HashMap<>(Map.of("egret.runtime.egretRoot", root.getPath()));
        for (int i = 0; i < options.length; i += 2) map.put((String) options[i], options[i + 1]);
        engine.game_engine_set_options(map);
        engine.game_engine_init(activity);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    File copyStub(String name) throws Exception {
        File to = new File(tmp.getRoot(), name);
        Files.copy(new File(System.getProperty("java.library.path"), "libegret.so").toPath(), to.toPath());
        return to;
    }

    static boolean mapped(File lib) throws Exception {
        return Files.readString(new File("/proc/self/maps").toPath()).contains(lib.getCanonicalPath());
    }

    static boolean logged(File missing) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("unable to find " + missing.getAbsolutePath()));
    }

    boolean screenOn() { return (activity.getWindow().getAttributes().flags & 128) != 0; }

    @Test public void loaderTypeTwoLoadsListedLibraryOrSoPath() throws Exception {
        File lib = copyStub("libgame.so");
        FileUtil.writeString(new File(tmp.getRoot(), "egret.json"), "{\"runtime\":{\"library\":[{\"name\":\"libgame.so.zip\"},{\"name\":\"a.txt\"}]}}");
        init(TYPE, 2, "egret.runtime.libraryRoot", tmp.getRoot().getPath());
        assertTrue(mapped(lib) && RuntimeContext.getObject("ui_handler") instanceof GL2JNIView);
        engine.game_engine_destory();
        engine = new EgretGameEngineBase();
        File so = copyStub("other.so");
        init(TYPE, "2", "egret.runtime.sopath", so.getPath());
        assertTrue(mapped(so));
    }

    @Test public void missingConfigOrLibraryLeavesEngineUninitialised() {
        init(TYPE, "2");
        assertTrue(logged(new File(root, "egret.json")));
        FileUtil.writeString(new File(root, "egret.json"), "{\"runtime\":{\"library\":[{\"name\":\"libnone.so\"}]}}");
        engine = new EgretGameEngineBase();
        init(TYPE, "2");
        assertTrue(logged(new File(root, "libnone.so")));
        assertNull(RuntimeContext.getObject("ui_handler"));
    }

    @Test public void pauseAndResumeReachEngineAudioPluginsAndExecutor() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/m.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        init(TYPE, "1");
        assertSame(GL2JNIView.instance, ((ViewGroup) engine.game_engine_get_view()).getChildAt(0));
        assertNotNull(EngineStub.await("nativeOnStart()", 5000));
        EGTAudioEngine.playBackgroundMusic("/m.mp3", true);
        engine.game_engine_onPause();
        CountDownLatch ran = new CountDownLatch(1);
        RuntimeContext.post(ran::countDown);
        assertNotNull(EngineStub.await("nativeOnPause()", 5000));
        assertFalse(EGTAudioEngine.isBackgroundMusicPlaying() || screenOn() || ran.await(200, MILLISECONDS));
        engine.game_engine_onResume();
        assertTrue(ran.await(5, SECONDS) && EGTAudioEngine.isBackgroundMusicPlaying() && screenOn());
        assertNotNull(EngineStub.await("nativeOnResume()", 5000));
    }

    @Test public void stopEndsTheRuntimeAndDeleteCacheRemovesGame() throws Exception {
        init();
        File js = new File(root, "game/a/b.js");
        js.getParentFile().mkdirs();
        js.createNewFile();
        engine.game_engine_delete_cache();
        assertTrue(root.exists() && !new File(root, "game").exists());
        engine.game_engine_onStop();
        assertNull(GL2JNIView.instance);
        assertNull(RuntimeContext.getObject("executor"));
        assertFalse(screenOn());
    }

    @Test public void reloadAndQueuedWorkRunOnTheGLThread() throws Exception {
        init();
        engine.reloadGame();
        assertNotNull(EngineStub.await("nativeReload()", 5000));
        EngineStub.clear();
        JniShell.reloadGame();
        assertNotNull(EngineStub.await("nativeReload()", 5000));
        CountDownLatch ran = new CountDownLatch(1);
        RuntimeContext.queueOnGLThread(() -> { heard.add(Thread.currentThread().getName()); ran.countDown(); });
        assertTrue(ran.await(5, SECONDS) && heard.get(0).startsWith("GLThread"));
    }

    public class Host {
        public void onEngineExit() { heard.add("exit " + (Looper.myLooper() == Looper.getMainLooper())); }
        public void onGameCrash(String m) { heard.add("crash " + m); }
        public void onJsError(String m, int line, String url) { heard.add("js " + m); }
        public void onRuntimeError(String m, int line, String url) { heard.add("runtime " + m); }
        public void callBack(String content) { heard.add(content + (Looper.myLooper() == Looper.getMainLooper())); }
        public void pong(NestProxy proxy) { proxy.sendToRuntime(null); }
    }

    public static class JsOnly {
        public void onJsError(String m, int line, String url) { }
    }

    public static class Loading extends View {
        float progress;
        public Loading(Context context) { super(context); }
        public void onGameZipUpdateProgress(float p) { progress = p; }
        public void onGameZipUpdateSuccess() { }
        public void onGameZipUpdateError() { }
    }

    @Test public void listenersHearTheEngineAndReloadDrivesLoadingView() {
        init();
        engine.game_engine_set_engine_listener(new Host());
        engine.game_engine_set_engine_listener(new JsOnly());
        engine.game_engine_set_error_listener(new Host());
        engine.game_engine_set_error_listener(new JsOnly());
        EgretGameEngineBase.onJsError("a", 1, "u");
        engine.onRuntimeError("b", 2, "u");
        EgretRuntimeCollecter.onExit();
        idle();
        EgretRuntimeCollecter.onCrash("c");
        EgretGameEngineBase.onJsError("d", 3, "u");
        assertEquals(asList("js a", "runtime b", "exit true", "crash c"), heard);
        View layout = engine.game_engine_get_view();
        Loading loading = new Loading(activity);
        engine.game_engine_set_loading_view(loading);
        EgretRuntimeCollecter.onReloadStart();
        idle();
        assertTrue(loading.getParent() == layout && loading.progress == 1f);
        EgretRuntimeCollecter.onReloadProgress(0.5f);
        idle();
        assertEquals(0.5f, loading.progress, 0);
        EgretRuntimeCollecter.onReloadComplete(true);
        idle();
        assertNull(loading.getParent());
    }

    @Test public void scriptInterfacesPassOnlyBetweenInitAndStop() {
        engine.setRuntimeInterface("one", new Host());
        engine.setRuntimeInterfaceSet(new HashMap<>(Map.of("two", new Host())));
        RuntimeInterfaceBridge.onCallInterface("one", "early");
        RuntimeInterfaceBridge.getInstance().callInterface("one", "early");
        init();
        activity.setContentView(engine.game_engine_get_view());
        RuntimeInterfaceBridge.onCallInterface("one", "a");
        RuntimeInterfaceBridge.onCallInterface("two", "b");
        engine.callEgretInterface("one", "c");
        Nest.getInstance().registerPlugin("ping", new Host());
        RuntimeInterfaceBridge.onCallInterface("nest", "{\"module\":\"ping\",\"action\":\"pong\"}");
        idle();
        engine.game_engine_onStop();
        RuntimeInterfaceBridge.onCallInterface("one", "late");
        RuntimeInterfaceBridge.getInstance().callInterface("one", "late");
        idle();
        List<String> sent = EngineStub.calls();
        sent.removeIf(call -> !call.startsWith("nativeCallInterface"));
        assertEquals(asList("atrue", "btrue"), heard);
        assertEquals(asList("nativeCallInterface(one,c)", "nativeCallInterface(nest,{\"action\":\"pong\",\"module\":\"ping\"})"), sent);
    }
}
