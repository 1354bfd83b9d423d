/*
 * Performs blocking HTTP requests with HttpURLConnection, on the calling thread, and calls any
 * listener from that same thread before returning. The listener-based methods go through request,
 * which chooses a file or an in-memory buffer as the sink, and doRequest handles the connection,
 * status check and streaming copy. Failures reach onError as "NetClass:error <code>::<detail>":
 * 2100 for a null url or sink, 2101 for a status of 0 or 400 and above, 2102 for a malformed URL,
 * and 2103 for I/O errors.
 */
package org.egret.runtime.nest;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetClass2 {
    private static final String FILE_NAME = "NetClass";
    /**
     * 30 000 ms, applied separately to connecting and to reading.
     */
    private static final int TIME_OUT = 30 * 1000;
    private static final int BUFFER_SIZE = 1024;


    /**
     * Returns true only after the whole body is copied to bts; every false path has already told
     * the listener through handleError or handleCancel, so callers notify success only on true.
     */
    private boolean doRequest(String url, String postData,
                              OutputStream bts, OnNetListener listener) {
        boolean isOk = false;
        if (url == null || bts == null) {
            handleError(listener, "2100", "");
            return false;
        }
        Log.d("EgretPlatform", url);
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "text/html;charset=utf-8");
            if (handleCancel(listener, url)) {
                return false;
            }

            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);

            if (postData != null) {
                if (!setPostData(conn, url, postData, listener)) {
                    return false;
                }
            }
            // A 404, for example, gives "NetClass:error 2101::<url>: 404", and no body is read.
            if (conn.getResponseCode() == 0
                    || conn.getResponseCode() >= 400) {
                handleError(listener, "2101",
                        url + ": " + conn.getResponseCode());
                return false;
            }
            // getContentLength is -1 when the server sends no length, and that value reaches
            // onProgress unchanged as the total.
            int totalLen = conn.getContentLength();
            is = conn.getInputStream();// 获取输入流

            if (handleCancel(listener, url)) {
                return false;
            }

            byte[] buffer = new byte[BUFFER_SIZE];
            int length = 0;
            int offset = 0;
            // offset is the running byte count; for a 2500-byte body, onProgress ends at 2500 but
            // the steps depend on how many bytes each read returns, up to 1024.
            while ((length = is.read(buffer)) > 0) {
                if (handleCancel(listener, url)) {
                    return false;
                }
                bts.write(buffer, 0, length);

                offset += length;
                if (listener != null) {
                    listener.onProgress(offset, totalLen);
                }
            }
            isOk = true;
        } catch (MalformedURLException e) {
            handleError(listener, "2102", url + e.getMessage());
        } catch (IOException e) {
            handleError(listener, "2103", url + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            IoClose(is);
        }

        return isOk;
    }

    private boolean handleCancel(OnNetListener listener, String url) {
        if (isCancelled()) {
            String infoStr = "net:用户取消动作" + url;
            Log.d(FILE_NAME, infoStr);
            if (listener != null) {
                listener.onError(FILE_NAME + ":" + infoStr);
            }
            return true;
        }
        return false;
    }

    private void handleError(OnNetListener listener, String code, String str) {
        String errorStr = "error " + code + "::" + str;

        Log.e(FILE_NAME, errorStr);

        if (listener != null) {
            listener.onError(FILE_NAME + ":" + errorStr);// 通知错误
        }
    }

    private boolean setPostData(HttpURLConnection conn, String url,
                                String postData, OnNetListener listener) throws IOException {
        OutputStream os = null;
        try {
            conn.setDoOutput(true);
            os = conn.getOutputStream();
            if (handleCancel(listener, url)) {
                return false;
            }
            // postData is encoded with the platform default charset, and os is closed in the
            // finally block even if the write fails.
            os.write(postData.getBytes());
        } finally {
            IoClose(os);
        }
        return true;
    }

    /**
     * A file sink always gets postData null, so file downloads send no body; the buffer sink is
     * decoded as UTF-8 and passed to onSuccess, while a file download passes null.
     */
    private void request(String url, String postData, File file,
                         OnNetListener listener) {
        String responseStr = null;// 接受返回数据字符串
        try {
            boolean result = false;

            if (file != null) {
                OutputStream fos = new FileOutputStream(file);
                result = doRequest(url, null, fos, listener);
                fos.close();
            } else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                result = doRequest(url, postData, bos, listener);
                bos.close();
                responseStr = bos.toString("UTF-8");
            }

            if (result && listener != null) {

                if (responseStr != null) {
                    Log.d("EgretPlatform", responseStr);
                }
                listener.onSuccess(responseStr);// 通知成功
            }
        } catch (IOException e) {
            handleError(listener, "2103", url + e.getMessage());
            if (listener != null) {
                listener.onError(e.toString());// 通知错误
            }
        }
    }

    public void getRequest(String url, OnNetListener listener) {
        postRequest(url, null, listener);
    }

    public String getRequest(String url) {
        return postRequest(url, null);
    }

    public void postRequest(String url, String postData,
                            OnNetListener listener) {
        if (url != null) {
            request(url, postData, null, listener);
        }
    }

    public void writeResponseToFile(String url, File file,
                                    OnNetListener listener) {
        if (url == null || file == null) {
            return;
        }
        request(url, null, file, listener);
    }

    /**
     * The result of doRequest is not checked: whatever was buffered is returned, an empty string
     * when nothing arrived, and null only for a null url. Decoding uses the platform default
     * charset, not UTF-8.
     */
    public String postRequest(String url, String postData) {
        String resultStr = null;
        if (url != null) {
            try {
                ByteArrayOutputStream bts = new ByteArrayOutputStream();
                doRequest(url, postData, bts, null);
                bts.close();
                resultStr = new String(bts.toByteArray());

                Log.d("EgretPlatform", resultStr);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resultStr;
    }

    private boolean isCancelled() {
        return false;
    }

    /**
     * Close errors are logged and swallowed, so cleanup in finally blocks cannot throw.
     */
    public static void IoClose(Closeable io) {
        if (io != null) {
            try {
                io.close();
            } catch (IOException e) {
                Log.e(FILE_NAME, e.getMessage());
            }
        }
    }

    /**
     * onProgress receives the bytes received so far and the reported content length.
     */
    public interface OnNetListener {
        void onSuccess(String responseStr);

        void onError(String errorMsg);

        void onProgress(int completeLen, int totalLen);
    }
}
