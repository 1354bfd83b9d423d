/*
 * Exercises game loading through JniShell: downloads of zips or JSON configs from a StubServer
 * serving the temporary folder, unpacking of the bundled asset, and pulls started on the engine.
 * EngineStub records the native calls the loader makes, and LoadingView records the progress,
 * success and error reports it receives. Tests wait on a recorded call, then idle the main looper
 * so that posted view changes have landed before asserting.
 */
package org.egret.android.gameloader;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;

import org.egret.android.util.FileCipher;
import org.egret.egretframeworknative.RuntimeContext;
import org.egret.egretframeworknative.engine.*;
import org.egret.stub.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

// GameOptions and RuntimeContext are process-wide: each new engine empties the options, its init makes a new context.
@RunWith(RobolectricTestRunner.class)
public class GameLoaderTest {
    /**
     * Recorded on every successful load, including when an already unpacked game is reused.
     */
    static final String OK = "nativeOnDownloadGameZipSuccess()";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    EgretGameEngineBase engine = new EgretGameEngineBase();
    LoadingView view = new LoadingView(activity);
    StubServer server;
    File dir;

    /**
     * Offers the three update methods a loading view needs; each report is appended to seen, with
     * progress stored as the float's text, so 50f becomes 50.0.
     */
    public static class LoadingView extends View {
        final List<String> seen = new ArrayList<>();
        public LoadingView(Context c) { super(c); }
        public void onGameZipUpdateProgress(float p) { seen.add("" + p); }
        public void onGameZipUpdateSuccess() { seen.add("success"); }
        public void onGameZipUpdateError() { seen.add("error"); }
    }

    /**
     * Takes alternating entry names and contents, so zip("main.js", "hi") holds one entry main.js
     * containing hi; an odd count throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    public static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath())); }

    /**
     * Writes the bytes into the folder the server serves and returns the URL that fetches them.
     */
    String serve(String name, byte[] data) throws IOException {
        Files.write(new File(tmp.getRoot(), name).toPath(), data);
        return server.url("/" + name);
    }

    // Returns once the executor has run what was queued before.
    public static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        RuntimeContext.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Waits up to five seconds for the call, then runs the main looper's queue so that UI work the
     * engine posted has happened.
     */
    static void await(String call) {
        assertNotNull(EngineStub.await(call, 5000));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The loading view is set before init, and the calls made during set-up are cleared so each
     * test sees only its own.
     */
    @Before public void setUp() throws IOException {
        dir = new File(tmp.getRoot(), "game");
        server = new StubServer(tmp.getRoot());
        engine.game_engine_set_loading_view(view);
        engine.game_engine_init(activity);
        engine.game_engine_get_view();
        EngineStub.clear();
    }

    @After public void tearDown() {
        engine.game_engine_onStop();
        server.stop();
    }

    @Test public void zipShownInViewUntilGameStartThenCache() throws IOException {
        engine.game_engine_set_loading_view(new View(activity)); // refused: it lacks the three update methods
        String url = serve("g.zip", zip("main.js", "hi", "res/a.txt", "ho"));
        JniShell.download(url, dir.getPath());
        await(OK);
        assertSame(engine.game_engine_get_view(), view.getParent());
        // Only the last four reports are compared, so any earlier progress reports do not affect
        // the result.
        assertEquals(asList("100.0", "50.0", "100.0", "success"), view.seen.subList(view.seen.size() - 4, view.seen.size()));
        assertEquals("ho", read(new File(dir, "res/a.txt")));
        assertEquals(url, read(new File(dir, "game_code_version")));
        assertEquals(3, dir.list().length);
        // Starting the game removes the loading view once the main looper runs.
        JniShell.startGame();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getParent());
        server.clear();
        EngineStub.clear();
        // Same URL with the game already unpacked: success is recorded before download returns,
        // and the server sees no request.
        JniShell.download(url, dir.getPath());
        assertTrue(EngineStub.calls().contains(OK));
        assertTrue(server.requests().isEmpty());
    }

    @Test public void missingZipOrConfigBadConfigAndUnreadableProtectedZipFailOnce() throws Exception {
        // A missing zip, a missing config and a config without a code URL must each end in exactly
        // one failure.
        for (String url : asList(server.url("/none.zip"), server.url("/none"), serve("bad", "{}".getBytes()))) {
            EngineStub.clear();
            JniShell.download(url, dir.getPath());
            await("nativeOnDownloadGameZipFailed()");
        }
        // With a password set, unpacking none.zip must also end in one error, the fourth in seen.
        GameOptions.getInstance().setOption("egret.runtime.password", "pw");
        JniShell.unzip("none.zip", dir.getPath());
        drain();
        drain();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("error", "error", "error", "error"), view.seen);
    }

    @Test public void configWithPassword() throws Exception {
        File plain = tmp.newFile();
        Files.write(plain.toPath(), zip("main.js", "hi"));
        // Encrypts the plain zip into c.zip, the file the config's code_url points at, with the
        // same password the config carries.
        new FileCipher("pw").process(new File(tmp.getRoot(), "c.zip"), plain);
        String code = server.url("/c.zip");
        JniShell.download(serve("cfg", ("{'code_url':'" + code + "','password':'pw','customParams':{'k':'v'}}").getBytes()), dir.getPath());
        await(OK);
        assertEquals("hi", read(new File(dir, "main.js")));
        assertTrue(EngineStub.calls().contains("setGameUpdateUrl(" + code + ",)")); // no update_url
        assertEquals("v", GameOptions.getInstance().getOption("k"));
        // The config request carries the hashed device id as egretDeviceId.
        assertEquals("/cfg?egretDeviceId=" + EgretNativeUI.getHashDeviceId(), server.requests().get(0).path);
    }

    @Test public void assetThenCache() throws IOException {
        dir.mkdirs();
        // Here game.zip is the bundled asset, whose main.js holds the text asset.
        JniShell.unzip("game.zip", dir.getPath());
        await(OK);
        assertSame(engine.game_engine_get_view(), view.getParent());
        assertEquals("asset", read(new File(dir, "main.js")));
        EngineStub.clear();
        // Unpacking again reports success before unzip returns, so the earlier result is reused.
        JniShell.unzip("game.zip", dir.getPath());
        assertTrue(EngineStub.calls().contains(OK));
    }

    @Test public void pullGameUntilStopped() throws Exception {
        // A set keeps the order of first arrival and counts repeated progress reports once.
        Set<String> heard = new LinkedHashSet<>();
        // A plain object, so the engine can reach these methods only by their names.
        Object callback = new Object() {
            public void onStart() { heard.add("start"); }
            public void onProgress(String url, int cur, int total) { heard.add("progress"); }
            public void onSuccess() { heard.add("success"); }
        };
        String base = tmp.getRoot().getPath(), url = serve("p.zip", zip("main.js", "hi"));
        engine.game_engine_start_pull_game(activity, url, base, "g", "s", callback);
        drain();
        drain();
        assertEquals("hi", read(new File(base, "g/s/main.js")));
        assertEquals("[start, progress, success]", heard.toString());
        heard.clear();
        // Stopping right after the second start still leaves the file written, yet only the start
        // report is heard.
        engine.game_engine_start_pull_game(activity, url, base, "g", "t", callback);
        engine.game_engine_stop_pull_game();
        drain();
        drain();
        assertTrue(new File(base, "g/t/main.js").exists());
        assertEquals("[start]", heard.toString());
    }
}
