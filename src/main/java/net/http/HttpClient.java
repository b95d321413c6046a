/*
 * Runs each HttpRequest on a shared cached thread pool. send queues the work, execute performs the
 * blocking HTTP call and fills request.response, and the callback then gets that same request
 * object. Callbacks run on the pool thread, not on the caller's thread.
 */
package net.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests on its own threads and tells each callback of its response.
 */
public class HttpClient {
    private static final HttpClient instance = new HttpClient();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static HttpClient getInstance() {
        return instance;
    }

    public void send(final HttpRequest request, final ExtraSettings callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The callback is called even when execute failed. It must check response.status,
                // which is -1 in that case, before reading code or body.
                execute(request);
                if (callback != null) {
                    callback.onResult(request);
                }
            }
        });
    }

    private static void execute(HttpRequest request) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            // A non-null entity makes the request a form-encoded POST. Otherwise
            // HttpURLConnection's default GET is used.
            if (request.entity != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(request.entity.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which may be null,
            // hence the null check below.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                in.close();
            }
            request.response.code = String.valueOf(code);
            request.response.body = body.toString("UTF-8");
            request.response.status = 0;
        } catch (Exception e) {
            request.response.status = -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
