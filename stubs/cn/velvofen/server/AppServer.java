// Stand-in for the app's server, which can't be had: a small HTTP server on the JDK's own
// com.sun.net.httpserver that answers the calls the app's native code makes (bind_device,
// get_version, notice_num on config.app_api, and the WeChat code exchange on config.wxApiUrl).
// Start: java stubs/cn/velvofen/server/AppServer.java [port] [versionCode] [is_open_loading] [notices file]
package cn.velvofen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {

    private final HttpServer http;
    private final int versionCode;
    private final String isOpenLoading;
    /** Unread notices per token, from the data file: one line "token<TAB>notice" each. */
    private final Map<String, Integer> notices = new HashMap<>();
    /** Per token, the device it was bound to: "deviceToken model brand". */
    private final Map<String, String> devices = new ConcurrentHashMap<>();

    public AppServer(int port, int versionCode, String isOpenLoading, Path noticeFile) throws IOException {
        this.versionCode = versionCode;
        this.isOpenLoading = isOpenLoading;
        for (String line : Files.readAllLines(noticeFile, StandardCharsets.UTF_8)) {
            String[] parts = line.split("\t", 2);
            if (parts.length == 2) {
                notices.merge(parts[0], 1, Integer::sum);
            }
        }
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/api", this::api);
        http.createContext("/wxlogin", this::wxlogin);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The device bound to this token, or null. */
    public String device(String token) {
        return devices.get(token);
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String token = q.getOrDefault("token", "");
        switch (q.getOrDefault("action", "")) {
            case "bind_device":
                String device = q.getOrDefault("deviceToken", "");
                if (token.isEmpty() || device.isEmpty()) {
                    reply(ex, status("fail") + ",\"msg\":\"token and deviceToken are needed\"}");
                } else {
                    devices.put(token, device + " " + q.get("model") + " " + q.get("brand"));
                    reply(ex, status("success") + "}");
                }
                break;
            case "get_version":
                reply(ex, status("success") + ",\"versionCode\":\"" + versionCode
                        + "\",\"is_open_loading\":\"" + isOpenLoading + "\"}");
                break;
            case "notice_num":
                reply(ex, String.valueOf(notices.getOrDefault(token, 0)));
                break;
            default:
                reply(ex, status("fail") + ",\"msg\":\"unknown action\"}");
        }
    }

    /** Sign-in service stand-in: a non-empty code is exchanged for a token made from it. */
    private void wxlogin(HttpExchange ex) throws IOException {
        String code = query(ex).getOrDefault("code", "");
        if (code.isEmpty()) {
            reply(ex, status("fail") + ",\"msg\":\"微信授权失败\"}");
        } else {
            reply(ex, status("success") + ",\"token\":\"wx-" + code + "\"}");
        }
    }

    private static String status(String status) {
        return "{\"status\":\"" + status + "\"";
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 1,
                args.length > 2 ? args[2] : "no",
                Paths.get(args.length > 3 ? args[3] : "stubs/notices.txt"));
        System.out.println("stand-in server on http://localhost:" + server.port());
    }
}
