/*
 * Covers RuntimeContext's object store, its Android logging and log file, its error-cause
 * formatting and its TaskExecutor, plus StatsReporter's encrypted report. A StubServer set as the
 * HTTP proxy receives the reports, and the private rootJson is read through reflection to check
 * what was encrypted. Each test starts from init and ends by stopping the executor and disposing
 * the context.
 */
package org.egret.egretframeworknative;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.concurrent.*;
import org.egret.android.util.*;
import org.egret.egretframeworknative.engine.GameOptions;
import org.egret.runtime.executor.TaskExecutor;
import org.egret.stub.StubServer;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

/**
 * RuntimeContext's objects, logs, log store and TaskExecutor, and the stats report it sends to the
 * stand-in server. RuntimeContext and GameOptions are process-wide singletons: reset per test.
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeContextTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final GameOptions options = GameOptions.getInstance();
    private final StatsReporter reporter = new StatsReporter();
    private StubServer server;

    @Before public void setUp() throws Exception {
        RuntimeContext.init();
        options.init();
        server = new StubServer(tmp.newFolder());
        // Routes the client's HTTP traffic through this server, so a report sent to any host is
        // recorded here.
        server.useAsProxy();
    }

    @After public void tearDown() {
        RuntimeContext.stopExecutor();
        RuntimeContext.dispose();
        options.init();
        // Clears the proxy so later tests connect directly.
        System.clearProperty("http.proxyHost");
        server.stop();
    }

    @Test public void objectsLogsAndStoreUntilDispose() throws Exception {
        File dir = tmp.newFolder();
        // The log file is written into this folder.
        RuntimeContext.setRootDir(dir);
        RuntimeContext.debug("T", "d");
        RuntimeContext.info("T", "i");
        RuntimeContext.warn("T", "w");
        RuntimeContext.error("T", "2201 e");
        String types = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EgretRuntime")) types += item.type;
        assertEquals("3456", types); // DEBUG INFO WARN ERROR
        // Flush writes the buffered lines to a single file in dir.
        RuntimeContext.flush();
        File log = dir.listFiles()[0];
        assertTrue(FileUtil.readString(log).matches("(?s).*T:d.*T:i.*T:w.*T:2201 e\n"));
        RuntimeContext.info("T", "late");
        // Flushed lines stay in the contents, followed by lines logged later.
        assertTrue(RuntimeContext.getLogContents().matches("(?s).*T:2201 e\n.*T:late\n"));
        // An error under another tag leaves the cause for 2201 unset.
        RuntimeContext.error("Unzipper", RuntimeContext.formatError("2201", "first"));
        assertEquals("error 2201::why", RuntimeContext.formatError("2201", "why"));
        // An error logged under tag 2201 stores its message as that code's cause, which fills the
        // middle field: error 2201:cause:why.
        RuntimeContext.error("2201", "cause");
        assertEquals("error 2201:cause:why", RuntimeContext.formatError("2201", "why"));
        RuntimeContext.putObject("k", "v");
        assertEquals("v", RuntimeContext.getObject("k"));
        assertNull(RuntimeContext.getObject("missing"));
        // Dispose writes out the remaining lines, then forgets the contents, the objects and the
        // causes.
        RuntimeContext.dispose();
        assertTrue(FileUtil.readString(log).endsWith("2201:cause\n"));
        assertNull(RuntimeContext.getLogContents());
        assertNull(RuntimeContext.getObject("k"));
        assertEquals("error 2201::why", RuntimeContext.formatError("2201", "why"));
    }

    @Test public void executorRunsInOrderHoldsAndStopCancels() throws Exception {
        TaskExecutor executor = (TaskExecutor) RuntimeContext.getObject("executor");
        Thread caller = Thread.currentThread();
        BlockingQueue<String> ran = new LinkedBlockingQueue<>();
        // Queued before the executor starts; both tasks run after start, in order, and off the
        // calling thread.
        executor.execute(c -> ran.add("task"));
        RuntimeContext.post(() -> ran.add("runnable " + (Thread.currentThread() != caller)));
        RuntimeContext.startExecutor();
        assertEquals("task", ran.poll(5, SECONDS));
        assertEquals("runnable true", ran.poll(5, SECONDS));
        RuntimeContext.pauseExecutor();
        RuntimeContext.post(() -> ran.add("held"));
        // The 100 ms wait shows that the paused executor holds the post until it is started again.
        assertNull(ran.poll(100, MILLISECONDS));
        RuntimeContext.startExecutor();
        assertEquals("held", ran.poll(5, SECONDS));
        executor.execute(c -> {
            ran.add("running");
            // Spins until cancelled, giving up after five seconds so that a missing cancel fails
            // the next assert instead of hanging.
            long end = System.nanoTime() + SECONDS.toNanos(5);
            while (!c.isCancelled() && System.nanoTime() < end) Thread.yield();
            ran.add("cancelled " + c.isCancelled());
        });
        // Queued behind the running task; stop drops it, since the next item after restart is
        // after stop.
        RuntimeContext.post(() -> ran.add("dropped"));
        assertEquals("running", ran.poll(5, SECONDS));
        RuntimeContext.stopExecutor();
        assertEquals("cancelled true", ran.poll(5, SECONDS));
        RuntimeContext.post(() -> ran.add("after stop"));
        // After stop, posts wait until the executor is started again.
        assertNull(ran.poll(100, MILLISECONDS));
        RuntimeContext.startExecutor();
        assertEquals("after stop", ran.poll(5, SECONDS));
    }

    private StubServer.Request request() throws Exception {
        // Polls for up to five seconds, 500 rounds of 10 ms; get(0) throws if nothing has arrived.
        for (int i = 0; i < 500 && server.requests().isEmpty(); i++) Thread.sleep(10);
        return server.requests().get(0);
    }

    // The JSON sent: runtime= then Base64 of one 128-byte RSA block per 117 bytes of it.
    private JSONObject sent(String body) throws Exception {
        Field field = StatsReporter.class.getDeclaredField("rootJson");
        field.setAccessible(true);
        JSONObject json = (JSONObject) field.get(reporter);
        // Ceiling of the byte length over 117: e.g. 300 bytes give (300 + 116) / 117 = 3 blocks,
        // which decode to 384 bytes.
        int blocks = (json.toString().getBytes("UTF-8").length + 116) / 117;
        // The report must span more than one block.
        assertTrue(body.startsWith("runtime=") && blocks > 1);
        assertEquals(blocks * 128, Base64.getDecoder().decode(body.substring(8)).length);
        return json;
    }

    @Test public void deviceReportToKeyedServer() throws Exception {
        RuntimeContext.putObject("data", reporter);
        options.setOption("egret.runtime.gameId", "g7");
        String url = server.url("/own");
        options.setOption("egret.runtime.egretServerUrl", url);
        // The key is the digest of the URL plus a fixed suffix; a matching key makes the report go
        // to this URL.
        options.setOption("egret.runtime.egretServerUrlKey", DigestUtil.digest(url + "egret.runtime.randomxxxx"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2";
        // Queued first, it runs once the executor starts.
        RuntimeContext.post(new StatsInitTask(null, app));
        RuntimeContext.startExecutor();
        StubServer.Request request = request();
        assertEquals("POST /own", request.method + " " + request.path);
        JSONObject device = sent(request.body).getJSONObject("device");
        for (String key : "id brand model android package label".split(" ")) assertTrue(key, device.has(key));
        assertEquals("g7 1.2", device.get("gameId") + " " + device.get("version"));
        assertEquals(EgretRuntime.getRuntimeVersion(), device.get("runtime"));
    }

    @Test public void errorReportWithLogToDefaultServer() throws Exception {
        RuntimeContext.error("T", "boom".repeat(40));
        // A key that does not match sends the report to the default path runtimeStat.php instead.
        reporter.setServer(server.url("/own"), "bad key");
        reporter.report(StatsReporter.ReportType.ERROR);
        StubServer.Request request = request();
        assertEquals("/runtimeStat.php", request.path);
        // The logged error is included in the report's log field.
        assertTrue(sent(request.body).getString("log").contains("T:boom"));
    }
}
