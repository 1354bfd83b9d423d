package org.egret.egretframeworknative;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.*;
import org.egret.android.util.FileUtil;
import org.egret.runtime.executor.TaskExecutor;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** RuntimeContext's objects, logging, log store and executor; a process-wide singleton, fresh per test. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeContextTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void setUp() {
        RuntimeContext.init();
    }

    @After public void tearDown() {
        RuntimeContext.stopExecutor();
        RuntimeContext.dispose();
    }

    @Test public void objects() {
        RuntimeContext.putObject("k", "v");
        assertEquals("v", RuntimeContext.getObject("k"));
        assertNull(RuntimeContext.getObject("missing"));
        assertTrue(RuntimeContext.getObject("executor") instanceof TaskExecutor);
        RuntimeContext.dispose();
        assertNull(RuntimeContext.getObject("k"));
    }

    @Test public void logsReachLogAndStore() {
        RuntimeContext.setRootDir(tmp.getRoot());
        RuntimeContext.debug("T", "d");
        RuntimeContext.info("T", "i");
        RuntimeContext.warn("T", "w");
        RuntimeContext.error("T", "2201 e");
        String types = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EgretRuntime")) types += item.type;
        assertEquals("3456", types); // DEBUG INFO WARN ERROR
        RuntimeContext.flush();
        File log = tmp.getRoot().listFiles()[0];
        assertTrue(FileUtil.readString(log).matches("(?s).*T:d.*T:i.*T:w.*T:2201 e\n"));
        RuntimeContext.info("T", "late");
        assertTrue(RuntimeContext.getLogContents().matches("(?s).*T:2201 e\n.*T:late\n"));
        assertTrue(RuntimeContext.formatError("2201", "why").matches("error 2201:.*T:2201 e:why"));
        RuntimeContext.dispose();
        assertTrue(FileUtil.readString(log).endsWith("T:late\n"));
        assertNull(RuntimeContext.getLogContents());
        assertEquals("error 2201::why", RuntimeContext.formatError("2201", "why"));
    }

    @Test public void executorRunsHoldsAndEnds() throws Exception {
        BlockingQueue<String> ran = new LinkedBlockingQueue<>();
        RuntimeContext.post(() -> ran.add("a"));
        assertNull(ran.poll(100, MILLISECONDS));
        RuntimeContext.startExecutor();
        assertEquals("a", ran.poll(5, SECONDS));
        RuntimeContext.pauseExecutor();
        RuntimeContext.post(() -> ran.add("b"));
        assertNull(ran.poll(100, MILLISECONDS));
        RuntimeContext.startExecutor();
        assertEquals("b", ran.poll(5, SECONDS));
        RuntimeContext.stopExecutor();
        RuntimeContext.post(() -> ran.add("c"));
        assertNull(ran.poll(100, MILLISECONDS));
    }
}
