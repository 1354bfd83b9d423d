package org.egret.egretframeworknative;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import java.lang.reflect.Field;
import java.util.Base64;
import org.egret.android.util.DigestUtil;
import org.egret.egretframeworknative.engine.GameOptions;
import org.egret.stub.StubServer;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stats report, from StatsInitTask as the runtime posts it to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StatsReporterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private final StatsReporter reporter = new StatsReporter();
    private final GameOptions options = GameOptions.getInstance();

    @Before public void setUp() throws Exception {
        server = new StubServer(tmp.newFolder());
        server.useAsProxy();
        // RuntimeContext and GameOptions are process-wide singletons: reset both.
        RuntimeContext.init();
        RuntimeContext.putObject("data", reporter);
        options.init();
        options.setOption("egret.runtime.gameId", "g7");
    }

    @After public void tearDown() {
        RuntimeContext.stopExecutor();
        RuntimeContext.dispose();
        options.init();
        System.clearProperty("http.proxyHost");
        server.stop();
    }

    private StubServer.Request request() throws Exception {
        for (int i = 0; i < 500 && server.requests().isEmpty(); i++) Thread.sleep(10);
        return server.requests().get(0);
    }

    // The JSON sent: runtime= then Base64 of one 128-byte RSA block per 117 bytes of it.
    private JSONObject sent(String body) throws Exception {
        Field f = StatsReporter.class.getDeclaredField("rootJson");
        f.setAccessible(true);
        JSONObject json = (JSONObject) f.get(reporter);
        int blocks = (json.toString().getBytes("UTF-8").length + 116) / 117;
        assertTrue(body.startsWith("runtime=") && blocks > 1);
        assertEquals(blocks * 128, Base64.getDecoder().decode(body.substring(8)).length);
        return json;
    }

    @Test public void deviceReportToKeyedServer() throws Exception {
        String url = server.url("/own");
        options.setOption("egret.runtime.egretServerUrl", url);
        options.setOption("egret.runtime.egretServerUrlKey", DigestUtil.digest(url + "egret.runtime.randomxxxx"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2";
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
        reporter.setServer(server.url("/own"), "bad key");
        reporter.report(StatsReporter.ReportType.ERROR);
        StubServer.Request request = request();
        assertEquals("/runtimeStat.php", request.path);
        assertTrue(sent(request.body).getString("log").contains("T:boom"));
    }
}
