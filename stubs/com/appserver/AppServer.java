// Stand-in for the app's own server (not the maker's server, which can't be had): one small HTTP server on
// 127.0.0.1 that answers what the app sends to the address in the system property "booster.server.url"
// (util/ServerConfigUtil.post): JSON bodies told apart by their "type", all kept. "update_controller" gets the
// configuration published for the request's channel ("ch", else "*") as {"data":{...}}; "retention" and "activity"
// reports are answered "0"; "scan_result" records the uploaded app hashes and answers
// {"code":0,"count":n}. A request without the fields its type needs gets 400. A GET of /update answers the
// published release for the update SDK stand-in (com.appupdate, system property "appupdate.url"), or 404.
// Start it with `new AppServer(0).start()` (0: a free port) and give the app getUrl().
package com.appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {
    private final HttpServer server;
    private final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    private volatile JSONObject release;
    private final List<JSONObject> received = new ArrayList<>();
    private final Set<String> hashes = new LinkedHashSet<>();

    public AppServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public AppServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give the app, e.g. http://127.0.0.1:8090/ */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Publishes the configuration for a channel ("*": any channel without its own). */
    public void setConfig(String channel, JSONObject data) {
        configs.put(channel, data);
    }

    /** Publishes a release: {versionCode, title, description, url, googlePlay}; null withdraws it. */
    public void setRelease(JSONObject release) {
        this.release = release;
    }

    /** The bodies received so far with this type, oldest first. */
    public synchronized List<JSONObject> received(String type) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject body : received) {
            if (type.equals(body.optString("type"))) {
                result.add(body);
            }
        }
        return result;
    }

    /** The app hashes uploaded so far. */
    public synchronized Set<String> uploadedHashes() {
        return new LinkedHashSet<>(hashes);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                JSONObject current = release;
                if (exchange.getRequestURI().getPath().equals("/update") && current != null) {
                    reply(exchange, 200, current.toString());
                } else {
                    reply(exchange, 404, "");
                }
                return;
            }
            JSONObject body;
            try {
                body = new JSONObject(read(exchange.getRequestBody()));
            } catch (JSONException e) {
                reply(exchange, 400, "not JSON");
                return;
            }
            synchronized (this) {
                received.add(body);
            }
            String type = body.optString("type");
            switch (type) {
                case "update_controller":
                    answerConfig(exchange, body);
                    break;
                case "retention":
                case "activity":
                    answerReport(exchange, body);
                    break;
                case "scan_result":
                    answerUpload(exchange, body);
                    break;
                default:
                    reply(exchange, 400, "unknown type: " + type);
            }
        } catch (JSONException e) {
            reply(exchange, 400, e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void answerConfig(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        if (!body.has("android_id") || !body.has("client_version")) {
            reply(exchange, 400, "android_id and client_version needed");
            return;
        }
        JSONObject data = configs.get(body.optString("ch"));
        if (data == null) {
            data = configs.get("*");
        }
        JSONObject answer = new JSONObject();
        answer.put("data", data != null ? data : new JSONObject());
        reply(exchange, 200, answer.toString());
    }

    private void answerReport(HttpExchange exchange, JSONObject body) throws IOException {
        if (!body.has("android_id") || !body.has("pkg_name")) {
            reply(exchange, 400, "android_id and pkg_name needed");
            return;
        }
        reply(exchange, 200, "0");
    }

    private void answerUpload(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        JSONArray apps = body.optJSONArray("apps");
        if (apps == null || !body.has("android_id")) {
            reply(exchange, 400, "android_id and apps needed");
            return;
        }
        List<String> md5s = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (!app.has("pkg_name") || app.optString("md5").length() != 32) {
                reply(exchange, 400, "pkg_name and md5 needed");
                return;
            }
            md5s.add(app.getString("md5"));
        }
        synchronized (this) {
            hashes.addAll(md5s);
        }
        reply(exchange, 200, new JSONObject().put("code", 0).put("count", md5s.size()).toString());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
