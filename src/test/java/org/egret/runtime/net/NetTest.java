/*
 * Tests the network paths the engine uses: JniShell requests and downloads, and ResourceUpdater,
 * all running on the process-wide RuntimeContext executor through a NetContext registered as
 * "net_context". Each test gets a loopback server over a temp www folder, a clear call log and a
 * fresh context. Results are checked through the engine callbacks in EngineStub and through the
 * server's request log.
 */
package org.egret.runtime.net;

import static org.egret.android.gameloader.GameLoaderTest.drain;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.util.*;
import org.egret.android.util.FileUtil;
import org.egret.egretframeworknative.RuntimeContext;
import org.egret.runtime.executor.TaskExecutor;
import org.egret.stub.EngineStub;
import org.egret.stub.StubServer;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Engine requests, downloads and ResourceUpdater over "net_context"; RuntimeContext is process-wide, fresh per test. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private File root;

    /**
     * The executor is started before the NetContext that wraps it is registered.
     */
    @Before public void setUp() throws Exception {
        root = tmp.newFolder("www");
        put("a.txt", "hello");
        server = new StubServer(root);
        EngineStub.clear();
        RuntimeContext.init();
        RuntimeContext.startExecutor();
        RuntimeContext.putObject("net_context", new NetContext((TaskExecutor) RuntimeContext.getObject("executor")));
    }

    /**
     * The executor stops before the context is disposed, and the server stops last.
     */
    @After public void tearDown() {
        RuntimeContext.stopExecutor();
        RuntimeContext.dispose();
        server.stop();
    }

    private void put(String path, String text) {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        FileUtil.writeString(f, text);
    }

    private static String await(String prefix) {
        return EngineStub.await(prefix, 5000);
    }

    @Test public void engineRequest() throws Exception {
        String a = server.url("/a.txt");
        // A null body gives a GET and a non-null body a POST, as the server log shows. In
        // requestCallback(id,status,text), status 1 means success and 0 failure; port 1 on
        // loopback has no listener, so request 4 fails.
        JniShell.request(1, a, null, "t", null);
        JniShell.request(2, a, null, "t", "x=1");
        JniShell.request(3, server.url("/none"), null, "t", null);
        JniShell.request(4, "http://127.0.0.1:1/", null, "t", null);
        assertEquals("requestCallback(1,1,hello)", await("requestCallback(1,"));
        assertEquals("requestCallback(2,1,hello)", await("requestCallback(2,"));
        assertNotNull(await("requestCallback(3,0,"));
        assertNotNull(await("requestCallback(4,0,"));
        List<StubServer.Request> r = server.requests();
        assertEquals("GET", r.get(0).method);
        assertEquals("POST x=1", r.get(1).method + " " + r.get(1).body);
    }

    @Test public void engineDownloadIsShared() throws Exception {
        String a = server.url("/a.txt");
        String save = new File(tmp.getRoot(), "d/e/a.txt").getPath();
        // Pausing queues both downloads of the same URL and target before either runs; one server
        // request then serves both callbacks.
        RuntimeContext.pauseExecutor();
        JniShell.download(5, a, save, "t");
        JniShell.download(6, a, save, "t");
        RuntimeContext.startExecutor();
        // Progress reports 5 bytes for hello.
        assertNotNull(await("progressCallback(5,5,"));
        assertNotNull(await("downloadCallback(5,1)"));
        assertNotNull(await("downloadCallback(6,1)"));
        assertEquals("hello", FileUtil.readString(new File(save)));
        // The request count is read only after drain().
        drain();
        assertEquals(1, server.requests().size());
        // Once the first download has finished, the same file is fetched again, which makes a
        // second request.
        JniShell.download(7, a, save, "t");
        assertNotNull(await("downloadCallback(7,1)"));
        assertEquals(2, server.requests().size());
    }

    /**
     * Runs ResourceUpdater for version "v1" and polls up to 500 × 10 ms = 5 s for success or
     * error. It idles the main looper on each round so callbacks posted there can run.
     */
    private List<String> update(String config, File dir) throws Exception {
        List<String> ev = new ArrayList<>();
        NetContext ctx = (NetContext) RuntimeContext.getObject("net_context");
        new ResourceUpdater(RuntimeEnvironment.getApplication(), server.url(config), dir.getPath(), "v1", ctx,
                new ResourceUpdater.UpdateListener() {
                    public void onStart() { ev.add("start"); }
                    public void onProgress(String url, int n, int total) { ev.add("progress"); }
                    public void onSuccess() { ev.add("success"); }
                    public void onError(String cause) { ev.add("error"); }
                }).start();
        for (int i = 0; i < 500 && !ev.contains("success") && !ev.contains("error"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        drain();
        shadowOf(Looper.getMainLooper()).idle();
        return ev;
    }

    @Test public void resourceUpdater() throws Exception {
        // The manifest maps each name to v and s, and each file is fetched from resource/<v>_<s>;
        // for example, b.png with v 2 and s 5 comes from resource/2_5.
        put("c.json", "{\"update_url\":\"" + server.url("/up/") + "\"}");
        put("up/all.manifest", "{\"a.png\":{\"v\":\"1\",\"s\":\"5\"},\"b.png\":{\"v\":\"2\",\"s\":\"5\"}}");
        put("up/resource/1_5", "hello");
        put("up/resource/2_5", "world");
        File dir = tmp.newFolder("app");
        // One progress event per file; the files land under dir/v1/game/resource.
        assertEquals(Arrays.asList("start", "progress", "progress", "success"), update("/c.json", dir));
        assertEquals("world", FileUtil.readString(new File(dir, "v1/game/resource/2_5")));
        // 4 requests: config, manifest and the two resources.
        assertEquals(4, server.requests().size());
        // A second run makes only 2 more requests, for config and manifest, and reports no
        // progress, because nothing is fetched again.
        assertEquals(Arrays.asList("start", "success"), update("/c.json", dir));
        assertEquals(6, server.requests().size());
        put("bad.json", "{}");
        put("nomanifest.json", "{\"update_url\":\"" + server.url("/gone") + "\"}");
        // A config without update_url fails, and so does a manifest URL that has no file behind
        // it.
        assertEquals(Arrays.asList("start", "error"), update("/bad.json", dir));
        assertEquals(Arrays.asList("start", "error"), update("/nomanifest.json", dir));
        put("badmanifest.json", "{\"update_url\":\"" + server.url("/bm") + "\"}");
        put("bm/all.manifest", "x");
        // A manifest body that is not JSON also ends in error.
        assertEquals(Arrays.asList("start", "error"), update("/badmanifest.json", dir));
    }
}
