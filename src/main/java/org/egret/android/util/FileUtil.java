/*
 * Reads, writes and copies files and streams, and lists folders. readString and writeString turn
 * I/O failure into null or false, with copyStream and closeQuietly doing their inner work.
 */
package org.egret.android.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small file and stream helpers; text is read and written as UTF-8.
 */
public class FileUtil {

    /**
     * Returns the file's text, or null when it is missing or cannot be read.
     */
    public static String readString(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // copyStream doesn't close its streams, so the caller stays the owner of in.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Replaces the file's content with text; false when it cannot be written.
     */
    public static boolean writeString(File file, String text) {
        FileOutputStream out = null;
        try {
            // Opening without append truncates the file before the text is written.
            out = new FileOutputStream(file);
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Copies in 8192-byte pieces until read returns -1. Neither stream is closed or flushed, so
     * that is left to the caller.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Accepts null, and ignores a failure to close, so it can sit in finally blocks without hiding
     * the first exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Names of the entries in dir, or null when dir is not a folder.
     */
    public static String[] listFileNames(String dir) {
        // File.list also returns null on an I/O error, not only when the path is not a folder.
        return new File(dir).list();
    }
}
