/*
 * Makes blocking HTTP calls with HttpURLConnection, set up through a Builder. send() checks for
 * cancel, opens the connection with connect and read timeouts, writes any post body, rejects
 * status 400 and above, then copies the body in 4 KB buffers into a file or memory, reporting
 * cumulative progress after each buffer. Every failure goes through reportError, which logs and
 * calls onError, and the finally block closes the streams and disconnects whichever path was
 * taken.
 */
package org.egret.runtime.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.egret.android.util.FileUtil;
import org.egret.egretframeworknative.RuntimeContext;
import org.egret.runtime.executor.CancelChecker;

/**
 * The package's HTTP client. send() runs one request on the calling thread: a POST when there is
 * post data, else a GET; the body goes to savePath (folders made) or becomes UTF-8 text. Exactly
 * one of onSuccess and onError ends it.
 */
public class RequestBuilder {
    private static final String TAG = RequestBuilder.class.getSimpleName();
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIME_OUT = 30 * 1000;
    private static final int BUFFER_SIZE = 4096;

    private final String url;
    private final String savePath;
    private final String tag;
    private final String postData;
    private final CancelChecker cancelChecker;
    private final NetCallback callback;

    private RequestBuilder(Builder builder) {
        this.url = builder.url;
        this.savePath = builder.savePath;
        this.tag = builder.tag;
        this.postData = builder.postData;
        this.cancelChecker = builder.cancelChecker;
        this.callback = builder.callback;
    }

    public static class Builder {
        private final String url;
        private String savePath;
        private String tag;
        private String postData;
        private CancelChecker cancelChecker;
        private NetCallback callback;

        public Builder(String url) {
            this.url = url;
        }

        /**
         * Saves the body to this file instead of returning it as text.
         */
        public Builder savePath(String savePath) {
            this.savePath = savePath;
            return this;
        }

        /**
         * Names the request in the log.
         */
        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Makes the request a POST with this body, sent as UTF-8.
         */
        public Builder postData(String postData) {
            this.postData = postData;
            return this;
        }

        /**
         * Checked before connecting and after every buffer read; null means never cancelled.
         */
        public Builder cancelChecker(CancelChecker cancelChecker) {
            this.cancelChecker = cancelChecker;
            return this;
        }

        public Builder callback(NetCallback callback) {
            this.callback = callback;
            return this;
        }

        public RequestBuilder build() {
            return new RequestBuilder(this);
        }
    }

    private boolean isCancelled() {
        return cancelChecker != null && cancelChecker.isCancelled();
    }

    private void reportError(String reason) {
        // Example: tag "game", url u and status 404 log "game u: status 404" and pass
        // "RequestBuilder:game u: status 404" to onError; a null tag reads "request".
        String msg = String.format("%s %s: %s", tag != null ? tag : "request", url, reason);
        RuntimeContext.error(TAG, msg);
        callback.onError(TAG + ":" + msg);
    }

    public void send() {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // Checked before any connection is opened, so a task cancelled while queued makes no
            // network call.
            if (isCancelled()) {
                reportError("cancelled");
                return;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            if (postData != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // The body is written and its stream closed before getResponseCode, which sends
                // the request and reads the reply.
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(postData.getBytes("UTF-8"));
                } finally {
                    FileUtil.closeQuietly(os);
                }
            }
            int status = conn.getResponseCode();
            // Codes below 400 are all read as a body.
            if (status >= 400) {
                reportError("status " + status);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is what
            // onProgress receives as totalSize.
            int totalSize = conn.getContentLength();
            in = conn.getInputStream();
            if (savePath != null) {
                File file = new File(savePath);
                File parent = file.getParentFile();
                if (parent != null) {
                    // The mkdirs result is not checked; a folder that could not be made surfaces
                    // as an IOException from FileOutputStream and goes through reportError.
                    parent.mkdirs();
                }
                out = new FileOutputStream(file);
            } else {
                out = new ByteArrayOutputStream();
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            int completedSize = 0;
            int length;
            while ((length = in.read(buffer)) != -1) {
                // Checked after each read and before the write, so a cancel stops the copy within
                // one buffer.
                if (isCancelled()) {
                    reportError("cancelled");
                    return;
                }
                out.write(buffer, 0, length);
                completedSize += length;
                // Example: a 10000-byte body read in full 4096-byte buffers reports 4096, 8192,
                // then 10000; read may return fewer bytes, so the steps depend on the stream.
                callback.onProgress(completedSize, totalSize);
            }
            // Closed before onSuccess so a saved file is flushed when the callback gets its path;
            // a closed ByteArrayOutputStream still yields its bytes, and the second close in
            // finally does no harm.
            out.close();
            if (savePath != null) {
                callback.onSuccess(savePath);
            } else {
                callback.onSuccess(((ByteArrayOutputStream) out).toString("UTF-8"));
            }
        } catch (IOException e) {
            // Covers a malformed URL, connection and timeout failures and write errors; the
            // finally block still runs after reportError.
            reportError(e.toString());
        } finally {
            FileUtil.closeQuietly(in);
            FileUtil.closeQuietly(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
