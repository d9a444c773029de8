package cn.velvofen.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Blocking HTTP calls to the app's server. Each request runs on a thread of its own, so callers on
 * the main thread wait for it without doing network work there.
 */
public class HttpUnit {

    /** The reply's body, or "" when the request fails. */
    public static String HttpGet(final String url) {
        return waitFor(new Callable<String>() {
            public String call() throws Exception {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                    }
                    return out.toString("UTF-8");
                } finally {
                    conn.disconnect();
                }
            }
        }, "");
    }

    /** True when the app's server answers. */
    public static boolean ping() {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                HttpURLConnection conn = (HttpURLConnection) new URL(config.app_api).openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                try {
                    return conn.getResponseCode() > 0;
                } finally {
                    conn.disconnect();
                }
            }
        }, false);
    }

    /** Runs the request on a thread of its own and waits for it; failed when it throws. */
    private static <T> T waitFor(Callable<T> request, T failed) {
        FutureTask<T> task = new FutureTask<T>(request);
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            return failed;
        }
    }
}
