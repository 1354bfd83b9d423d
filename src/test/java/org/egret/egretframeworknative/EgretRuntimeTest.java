/*
 * Drives EgretGameEngineBase as a host Activity would, with EngineStub recording the native calls:
 * library loading by loader type, lifecycle effects on audio, the screen flag and the executor,
 * listener and loading-view callbacks, and script interface calls. init sets the options, always
 * pointing egretRoot at a fresh folder, before game_engine_init, and tearDown destroys the engine.
 * Helpers inspect the process memory map, the log and the window flags to observe effects.
 */
package org.egret.egretframeworknative;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.egret.android.gameloader.JniShell;
import org.egret.bridge.core.RuntimeInterfaceBridge;
import org.egret.egretframeworknative.egretjni.EGTAudioEngine;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.runtime.nest.*;
import org.egret.stub.EngineStub;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** The runtime as a host Activity drives it; RuntimeContext and the bridge are process-wide: reset per test. */
@RunWith(RobolectricTestRunner.class)
public class EgretRuntimeTest {
    /**
     * Option that selects how the native library is found; these tests use 1 and 2.
     */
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

    /**
     * Options are alternating keys and values, set before game_engine_init so they are in place
     * when init runs; egretRoot is always present.
     */
    void init(String... options) {
        HashMap<String, Object> map = new HashMap<>(Map.of("egret.runtime.egretRoot", root.getPath()));
        for (int i = 0; i < options.length; i += 2) map.put(options[i], options[i + 1]);
        engine.game_engine_set_options(map);
        engine.game_engine_init(activity);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Copies the library found on java.library.path under a new name, so mapping it shows up as a
     * separate file.
     */
    File copyStub(String name) throws Exception {
        File to = new File(tmp.getRoot(), name);
        Files.copy(new File(System.getProperty("java.library.path"), "libegret.so").toPath(), to.toPath());
        return to;
    }

    /**
     * Works on Linux only: a loaded library appears in /proc/self/maps under its canonical path.
     */
    static boolean mapped(File lib) throws Exception {
        return Files.readString(new File("/proc/self/maps").toPath()).contains(lib.getCanonicalPath());
    }

    /**
     * True if any log line reports that the given absolute path could not be found.
     */
    static boolean logged(File missing) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("unable to find " + missing.getAbsolutePath()));
    }

    boolean screenOn() { return (activity.getWindow().getAttributes().flags & 128) != 0; }

    @Test public void loaderTypeTwoLoadsListedLibraryOrSoPathElseStaysUninitialised() throws Exception {
        // With loader type 2 and no egret.json under egretRoot, init logs the missing file.
        init(TYPE, "2");
        assertTrue(logged(new File(root, "egret.json")));
        String libraryRoot = tmp.getRoot().getPath();
        // The list names libgame.so.zip, yet the loader looks for libgame.so, as the next check
        // shows.
        Files.writeString(new File(libraryRoot, "egret.json").toPath(), "{\"runtime\":{\"library\":[{\"name\":\"libgame.so.zip\"}]}}");
        engine = new EgretGameEngineBase();
        init(TYPE, "2", "egret.runtime.libraryRoot", libraryRoot);
        assertTrue(logged(new File(libraryRoot, "libgame.so")) && RuntimeContext.getObject("ui_handler") == null);
        File lib = copyStub("libgame.so");
        engine = new EgretGameEngineBase();
        init(TYPE, "2", "egret.runtime.libraryRoot", libraryRoot);
        assertTrue(mapped(lib) && RuntimeContext.getObject("ui_handler") != null);
        engine.game_engine_destory();
        engine = new EgretGameEngineBase();
        File so = copyStub("other.so");
        init(TYPE, "2", "egret.runtime.sopath", so.getPath());
        assertTrue(mapped(so));
    }

    @Test public void lifecycleReachesEngineAudioPluginsAndExecutorUntilStop() {
        // Gives the shadow media player a 1000 ms track so background music can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/m.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        init(TYPE, "1");
        EGTAudioEngine.playBackgroundMusic("/m.mp3", true);
        engine.game_engine_onPause();
        RuntimeContext.post(JniShell::reloadGame); // held by the paused executor
        assertNotNull(EngineStub.await("nativeOnPause()", 5000));
        assertFalse(EGTAudioEngine.isBackgroundMusicPlaying() || screenOn());
        // The 200 ms wait shows that the posted reload stays held while paused; it runs only after
        // resume.
        assertNull(EngineStub.await("nativeReload()", 200));
        // Resume restarts the music that pause stopped and sets the screen flag again.
        engine.game_engine_onResume();
        assertTrue(EGTAudioEngine.isBackgroundMusicPlaying() && screenOn());
        assertNotNull(EngineStub.await("nativeOnResume()", 5000));
        assertNotNull(EngineStub.await("nativeReload()", 5000));
        EGTAudioEngine.pauseBackgroundMusic(); // by the game: the host's resume keeps it paused
        engine.game_engine_onPause();
        engine.game_engine_onResume();
        assertFalse(EGTAudioEngine.isBackgroundMusicPlaying());
        EngineStub.clear();
        RuntimeContext.queueOnGLThread(() -> heard.add(Thread.currentThread().getName()));
        engine.reloadGame(); // queued behind it on the same thread
        assertNotNull(EngineStub.await("nativeReload()", 5000));
        // The queued task ran first, and it ran on the GL thread.
        assertTrue(heard.get(0).startsWith("GLThread"));
        assertTrue(new File(root, "game/a").mkdirs());
        engine.game_engine_delete_cache();
        assertTrue(root.exists() && !new File(root, "game").exists());
        engine.game_engine_onStop();
        assertTrue(GL2JNIView.instance == null && RuntimeContext.getObject("executor") == null && !screenOn());
    }

    /**
     * Inner class so it can reach activity and heard; each callback records its argument, and
     * callBack and onEngineExit also record whether they ran on the main thread.
     */
    public class Host extends View {
        public Host() { super(activity); }
        public void onEngineExit() { heard.add("exit " + (Looper.myLooper() == Looper.getMainLooper())); }
        public void onGameCrash(String m) { heard.add("crash " + m); }
        public void onJsError(String m, int line, String url) { heard.add("js " + m); }
        public void onRuntimeError(String m, int line, String url) { heard.add("runtime " + m); }
        public void onGameZipUpdateProgress(float p) { heard.add("progress " + p); }
        public void onGameZipUpdateSuccess() { }
        public void onGameZipUpdateError() { }
        public void callBack(String content) { heard.add(content + (Looper.myLooper() == Looper.getMainLooper())); }
        /**
         * Answers a Nest call by sending the proxy back to the script with no data.
         */
        public void pong(NestProxy proxy) { proxy.sendToRuntime(null); }
    }

    /**
     * Has only onJsError, so it offers the setters none of the other callbacks.
     */
    public static class JsOnly {
        public void onJsError(String m, int line, String url) { }
    }

    @Test public void listenersHearTheEngineAndReloadDrivesLoadingView() {
        init();
        Host host = new Host();
        engine.game_engine_set_engine_listener(host);
        engine.game_engine_set_engine_listener(new JsOnly());
        engine.game_engine_set_error_listener(host);
        engine.game_engine_set_error_listener(new JsOnly());
        // The expected list shows that the host still hears the runtime error, the crash and the
        // exit after JsOnly is offered to both setters, while the later JS error d is not
        // recorded.
        EgretGameEngineBase.onJsError("a", 1, "u");
        engine.onRuntimeError("b", 2, "u");
        // Exit is heard after the crash although it is raised first, and it is heard on the main
        // thread.
        EgretRuntimeCollecter.onExit();
        EgretRuntimeCollecter.onCrash("c");
        EgretGameEngineBase.onJsError("d", 3, "u");
        ViewGroup layout = (ViewGroup) engine.game_engine_get_view();
        // The engine view is a layout whose first child is the GL view.
        assertSame(GL2JNIView.instance, layout.getChildAt(0));
        engine.game_engine_set_loading_view(host);
        // Reload start attaches the loading view to the layout and reports progress 1.0;
        // completion detaches it once the looper runs.
        EgretRuntimeCollecter.onReloadStart();
        idle();
        assertSame(layout, host.getParent());
        EgretRuntimeCollecter.onReloadProgress(0.5f);
        EgretRuntimeCollecter.onReloadComplete(true);
        idle();
        assertNull(host.getParent());
        assertEquals(asList("js a", "runtime b", "crash c", "exit true", "progress 1.0", "progress 0.5"), heard);
    }

    @Test public void scriptInterfacesPassOnlyBetweenInitAndStop() {
        // Interfaces registered before init are kept, but the call made at this point never
        // reaches the native side.
        engine.setRuntimeInterface("one", new Host());
        engine.setRuntimeInterfaceSet(new HashMap<>(Map.of("two", new Host())));
        RuntimeInterfaceBridge.getInstance().callInterface("one", "early");
        init();
        activity.setContentView(engine.game_engine_get_view());
        // Calls from the script reach Host.callBack on the main thread and are recorded as atrue
        // and btrue.
        RuntimeInterfaceBridge.onCallInterface("one", "a");
        RuntimeInterfaceBridge.onCallInterface("two", "b");
        engine.callEgretInterface("one", "c");
        Nest.getInstance().registerPlugin("ping", new Host());
        // The plugin's reply reaches the native side with action placed before module.
        RuntimeInterfaceBridge.onCallInterface("nest", "{\"module\":\"ping\",\"action\":\"pong\"}");
        idle();
        engine.game_engine_onStop();
        // After stop, calls to the native side are dropped, so late never appears.
        RuntimeInterfaceBridge.getInstance().callInterface("one", "late");
        List<String> sent = EngineStub.calls();
        sent.removeIf(call -> !call.startsWith("nativeCallInterface"));
        assertEquals(asList("atrue", "btrue"), heard);
        assertEquals(asList("nativeCallInterface(one,c)", "nativeCallInterface(nest,{\"action\":\"pong\",\"module\":\"ping\"})"), sent);
    }
}
