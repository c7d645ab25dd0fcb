/*
 * Offers GET, DELETE, PUT and POST helpers that all funnel into request. request starts a new
 * thread for each call, so there is no ordering between calls. The body is built as JSON, as a
 * URL-encoded form or as a one-part multipart upload of a local image. Results reach the caller
 * only through the Handler passed to the constructor. The bearer token and the timeout are fixed
 * per instance by which constructor was used.
 */
package com.brireria.walletapp.task;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Runs one HTTP request on its own thread and reports to the handler: DID_START first, then
 * DID_SUCCEED with the status code (arg1) and the body (obj), or DID_ERROR when no answer came.
 * When the system property wallet.server is set, the request goes to that origin with its own
 * path and query.
 */
public class HttpConnectionUtils {

    /**
     * These codes are the message.what values that HttpHandler switches on.
     */
    public static final int DID_START = 0;
    public static final int DID_ERROR = 1;
    public static final int DID_SUCCEED = 2;

    private static final String IMAGE_DIR = "/sdcard/brireria/";

    private final Handler handler;
    /**
     * Set only by the token constructor; while it is null no Authorization header is sent.
     */
    private String accessToken;
    /**
     * Left at 0 unless the timeout constructor is used, and HttpURLConnection treats 0 as waiting
     * with no time limit.
     */
    private int timeout;

    public HttpConnectionUtils(Handler handler) {
        this.handler = handler;
    }

    public HttpConnectionUtils(Handler handler, String accessToken) {
        this.handler = handler;
        this.accessToken = accessToken;
    }

    public HttpConnectionUtils(Handler handler, int timeout) {
        this.handler = handler;
        this.timeout = timeout;
    }

    public void get(String url) {
        request("GET", url, null, null, null);
    }

    public void delete(String url) {
        request("DELETE", url, null, null, null);
    }

    public void put(String url, JSONObject data) {
        request("PUT", url, "application/json; charset=utf-8", json(data), null);
    }

    public void post(String url, JSONObject data) {
        request("POST", url, "application/json; charset=utf-8", json(data), null);
    }

    /**
     * Worked example: pairs (a, "x y") and (b, "1&2") encode to "a=x+y&b=1%262".
     */
    public void post(String url, ArrayList<NameValuePair> params) {
        StringBuilder form = new StringBuilder();
        try {
            for (NameValuePair pair : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the platform, so this branch does not run in practice.
            throw new IllegalStateException(e);
        }
        request("POST", url, "application/x-www-form-urlencoded; charset=utf-8",
                form.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    /** With isImage, the body is the picture /sdcard/brireria/<imageName> as multipart part "file". */
    public void post(String url, JSONObject data, boolean isImage) {
        if (!isImage) {
            post(url, data);
            return;
        }
        // Only imageName is read from data; any other keys are not sent. The file is read later,
        // on the worker thread.
        request("POST", url, null, null, data.getString("imageName"));
    }

    private static byte[] json(JSONObject data) {
        return data.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    /** The URL sent to the wallet.server origin when that property is set, else as written. */
    private static String target(String url) throws IOException {
        String server = System.getProperty("wallet.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        // Worked example: origin S with a url whose path and query are "/api/Contacts?x=1" gives S
        // + "/api/Contacts?x=1". The url's own scheme and host are dropped.
        return server + new URL(url).getFile();
    }

    private void request(final String method, final String url, final String contentType,
            final byte[] body, final String imageName) {
        new Thread() {
            @Override
            public void run() {
                // DID_START is posted before any network work, so the handler's progress dialog
                // appears first.
                handler.sendMessage(Message.obtain(handler, DID_START));
                HttpURLConnection conn = null;
                try {
                    String type = contentType;
                    byte[] payload = body;
                    // The multipart body is built inside the try, so a missing image file becomes
                    // a DID_ERROR message.
                    if (imageName != null) {
                        // The boundary includes the current time; the same string both separates
                        // the parts and appears in the Content-Type header.
                        String boundary = "----brireria" + System.currentTimeMillis();
                        type = "multipart/form-data; boundary=" + boundary;
                        payload = multipart(boundary, imageName);
                    }
                    conn = (HttpURLConnection) new URL(target(url)).openConnection();
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    conn.setUseCaches(false);
                    if (accessToken != null) {
                        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                    }
                    if (payload != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", type);
                        // The fixed-length mode sends a Content-Length header and streams the body
                        // without chunked encoding.
                        conn.setFixedLengthStreamingMode(payload.length);
                        OutputStream out = conn.getOutputStream();
                        out.write(payload);
                        out.close();
                    }
                    int code = conn.getResponseCode();
                    // Status codes of 400 and above have their body on the error stream, which can
                    // be null, so the text falls back to "".
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    String text = in == null ? "" : read(in);
                    // Error statuses also arrive as DID_SUCCEED; callers tell them apart by the
                    // code in arg1.
                    handler.sendMessage(Message.obtain(handler, DID_SUCCEED, code, 0, text));
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
                } finally {
                    // The connection is disconnected on both paths, whether it succeeded or
                    // failed.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    private static byte[] multipart(String boundary, String imageName) throws IOException {
        File file = new File(IMAGE_DIR, imageName);
        String type = URLConnection.guessContentTypeFromName(imageName);
        if (type == null) {
            type = "application/octet-stream";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The single part is named "file" and carries the image's own name. Its type is guessed
        // from the extension, with octet-stream as the fallback.
        out.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + imageName + "\"\r\n"
                + "Content-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(Files.readAllBytes(file.toPath()));
        // The closing boundary ends with "--", which marks the end of the multipart body.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads in 4 KB chunks until end of stream, then decodes all the bytes as UTF-8 at once,
        // so multi-byte characters are never split.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
