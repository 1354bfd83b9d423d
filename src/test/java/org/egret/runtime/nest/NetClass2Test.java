/*
 * Tests NetClass2's blocking and listener-based GET and POST, saving to a file and error codes,
 * against a loopback server that serves a temp folder. The run helper turns listener calls into
 * one string, so each outcome is a single comparison, including the progress, success or error
 * text.
 */
package org.egret.runtime.nest;

import static org.junit.Assert.*;

import java.io.File;
import java.util.function.Consumer;
import org.egret.android.util.FileUtil;
import org.egret.stub.StubServer;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetClass2Test {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The string is read right after accept returns, so this works only because these calls report
     * before returning, as the assertions show.
     */
    private static String run(Consumer<NetClass2.OnNetListener> call) {
        StringBuilder sb = new StringBuilder();
        call.accept(new NetClass2.OnNetListener() {
            public void onSuccess(String s) { sb.append("ok:").append(s); }
            public void onError(String e) { sb.append("error:").append(e); }
            public void onProgress(int n, int total) { sb.append(n).append('/').append(total).append(' '); }
        });
        return sb.toString();
    }

    @Test public void requests() throws Exception {
        File root = tmp.getRoot(), f = new File(root, "b.txt");
        FileUtil.writeString(new File(root, "a.txt"), "hello");
        StubServer server = new StubServer(root);
        NetClass2 net = new NetClass2();
        String url = server.url("/a.txt");
        assertEquals("hello", net.getRequest(url));
        assertEquals("hello", net.postRequest(url, "x=1"));
        // hello is 5 bytes, so progress reports 5/5 before success.
        assertEquals("5/5 ok:hello", run(l -> net.getRequest(url, l)));
        assertEquals("5/5 ok:hello", run(l -> net.postRequest(url, "y=2", l)));
        // Requests are logged in order: index 1 is the blocking POST with body x=1, index 3 the
        // listener POST.
        assertEquals("POST", server.requests().get(3).method);
        assertEquals("x=1", server.requests().get(1).body);
        // Saving to a file reports success with a null result.
        assertEquals("5/5 ok:null", run(l -> net.writeResponseToFile(url, f, l)));
        assertEquals("hello", FileUtil.readString(f));
        // A missing file (404) yields code 2101, while a stopped server yields 2103.
        assertTrue(run(l -> net.getRequest(server.url("/none"), l)).contains("error 2101"));
        server.stop();
        assertTrue(run(l -> net.getRequest(url, l)).contains("error 2103"));
    }
}
