/*
 * Robolectric tests for Unzipper. A helper builds an archive from name/text pairs, extracts it
 * into out with a cancel checker and a listener, and records each listener call in events. The
 * tests check the progress sequence, the extracted content, the rejection of a parent-path entry
 * and cancellation.
 */
package org.egret.runtime.archive;

import static java.util.Arrays.asList;
import static org.egret.android.gameloader.GameLoaderTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.egret.runtime.executor.CancelChecker;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnzipperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final List<String> events = new ArrayList<>();
    File zip, out;

    /**
     * namesAndTexts alternates entry name and content. events is shared across calls, so a test
     * that unzips twice sees both runs in one list.
     */
    void unzip(CancelChecker cancel, String... namesAndTexts) throws Exception {
        zip = tmp.newFile();
        Files.write(zip.toPath(), zip(namesAndTexts));
        out = new File(tmp.getRoot(), "out");
        new Unzipper.Builder(zip.getPath(), out.getPath()).setCancelChecker(cancel).setListener(new ProgressListener() {
            public void onComplete() { events.add("done"); }
            public void onProgress(int cur, int total) { events.add(cur + "/" + total); }
            public void onError(String message) { events.add("error"); }
        }).build().extract();
    }

    @Test public void extractsWithProgress() throws Exception {
        unzip(() -> false, "a/b.txt", "abc", "c.txt", "de");
        // Progress counts content bytes: "abc" gives 3 of a 5-byte total, "de" brings it to 5/5,
        // and done follows.
        assertEquals(asList("3/5", "5/5", "done"), events);
        assertEquals("de", read(new File(out, "c.txt")));
        // Listing under "a" gives names relative to that folder.
        assertArrayEquals(new String[]{"b.txt"}, Unzipper.listEntries(zip.getPath(), "a"));
    }

    @Test public void parentEntryAndCancelFail() throws Exception {
        // a.txt extracts first (1 of 2 bytes); then "../b.txt" ends the run with an error and
        // nothing is written outside out.
        unzip(() -> false, "a.txt", "x", "../b.txt", "y");
        // A checker that always answers true ends the run with an error before any progress, so
        // c.txt is never written.
        unzip(() -> true, "c.txt", "z");
        assertEquals(asList("1/2", "error", "error"), events);
        assertFalse(new File(tmp.getRoot(), "b.txt").exists());
        assertFalse(new File(out, "c.txt").exists());
    }
}
