/*
 * Collects log lines in memory and appends them to a file. append only adds to the buffer, flush
 * moves the buffer to the file opened by open(), and read and lookup see the file plus the
 * unflushed entries. Every public method locks the instance, so they can be called from several
 * threads. close forgets both buffer and file, so open() has to be called again before flush can
 * write.
 */
package org.egret.android.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Keeps log entries, one a line as "level msg". They are buffered and appended to one log file in
 * the folder given to open() on flush(); until a folder is open they stay in the buffer.
 */
public class LogStore {
    private static final String FILE_NAME = "egret_runtime.log";

    /**
     * Holds the entries added since the last successful flush, in the order they were appended.
     */
    private final ArrayList<String> buffer = new ArrayList<String>();
    private File file;

    public synchronized void open(File dir) {
        this.file = new File(dir, FILE_NAME);
    }

    public synchronized void append(String msg, int level) {
        buffer.add(level + " " + msg);
    }

    public synchronized void flush() {
        // Before open(), or with nothing buffered, this returns at once and the entries stay for a
        // later flush.
        if (file == null || buffer.isEmpty()) {
            return;
        }
        FileOutputStream out = null;
        try {
            // Creates any missing parent folders so the first flush into a new folder doesn't
            // fail.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file, true);
            out.write(bufferText().getBytes("UTF-8"));
            // The buffer is cleared only after the write succeeds. If it throws, the entries stay
            // and the next flush tries them again.
            buffer.clear();
        } catch (IOException e) {
        } finally {
            FileUtil.closeQuietly(out);
        }
    }

    /**
     * What is stored: the log file's text followed by the entries not yet flushed.
     */
    public synchronized String read() {
        // A missing or unreadable file counts as empty, so the buffered entries are still
        // returned.
        String stored = file != null ? FileUtil.readString(file) : null;
        return (stored != null ? stored : "") + bufferText();
    }

    /**
     * The message of the latest stored entry logged under the tag name ("level name:msg"), or "".
     */
    public synchronized String lookup(String name) {
        // Scans from the last line back, so the newest match wins. For "2 score:10" and name
        // "score": start = 2, the line matches at 2, and substring(2 + 5 + 1) gives "10".
        String[] lines = read().split("\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            // In a line without a space, indexOf gives -1, so start becomes 0 and the tag is
            // matched from the line's beginning.
            int start = lines[i].indexOf(' ') + 1;
            if (lines[i].startsWith(name + ":", start)) {
                return lines[i].substring(start + name.length() + 1);
            }
        }
        return "";
    }

    /**
     * Drops the buffer and forgets the file; flush first to keep the entries.
     */
    public synchronized void close() {
        buffer.clear();
        file = null;
    }

    /**
     * Ends every entry with a newline, so text appended by later flushes starts on its own line.
     */
    private String bufferText() {
        StringBuilder sb = new StringBuilder();
        for (String entry : buffer) {
            sb.append(entry).append('\n');
        }
        return sb.toString();
    }
}
