// Stand-in for the race server https://www.regatta.example/api/v3 (JSON-RPC: status, positions, emergency, quit)
// and for the debug sink (POST /debug...). It computes its answers from its input and state: the races of
// stubs/races.json, the positions it was sent, its own clock. The site stand-in (SiteServer) runs on the same server.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaceServer {
    private final File racesFile;
    private final int port;
    private File keystore;
    private String password;
    private HttpsServer server;
    private JSONObject keys;
    private final Map<String, List<JSONObject>> positions = new HashMap<>();
    private final List<JSONObject> emergencies = new ArrayList<>(), quits = new ArrayList<>(), debugPosts = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Integer> forced = new HashMap<>();
    private final Map<String, String> popups = new HashMap<>();
    private long clockOffset;
    /** When set, one line per request is written to it (the launcher sets System.out). */
    public volatile PrintStream log;

    public RaceServer(File racesFile) { this(racesFile, 443); }

    public RaceServer(File racesFile, int port) {
        this.racesFile = racesFile;
        this.port = port;
        reset();
    }

    /** Reloads the races file and forgets all that was received and set. */
    public synchronized void reset() {
        try {
            keys = new JSONObject(new String(Files.readAllBytes(racesFile.toPath()), StandardCharsets.UTF_8)).getJSONObject("keys");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("races file " + racesFile, e);
        }
        positions.clear(); emergencies.clear(); quits.clear(); debugPosts.clear(); requests.clear();
        forced.clear(); popups.clear(); clockOffset = 0;
    }

    /** Starts on 127.0.0.1:port with the key store (JKS or PKCS12); start() again after stop() reuses them. */
    public synchronized void start(File keystore, String password) {
        this.keystore = keystore;
        this.password = password;
        start();
    }

    public synchronized void start() {
        if (server != null) return;
        try {
            char[] pw = password.toCharArray();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(keystore, pw), pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/api/v3", ex -> {
                try {
                    reply(ex, 200, rpc(body(ex)).toString(), "application/json; charset=utf-8");
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            });
            s.createContext("/debug", ex -> { debugPost(body(ex)); reply(ex, 200, "{}", "application/json; charset=utf-8"); });
            s.createContext("/races/", new SiteServer(this));
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "race-stub"); t.setDaemon(true); return t; }));
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("race server on port " + port, e);
        }
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public synchronized boolean running() { return server != null; }

    // ---- state set by tests ----
    /** Replaces the race of an access key (null: the key has no race, status answers 600). */
    public synchronized void setRace(String key, JSONObject race) { setKey(key, tokenOf(key), race); }

    /** Adds or replaces an access key with its token and race (either may be null). */
    public synchronized void setKey(String key, String token, JSONObject race) {
        try {
            keys.put(key, new JSONObject().put("token", token).put("race", race));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Sets the status of the key's race ("scheduled", "postponement", ...). */
    public synchronized void setStatus(String key, String status) {
        try {
            race(key).put("status", status);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void setPopup(String key, String popup) { if (popup == null) popups.remove(key); else popups.put(key, popup); }

    /** From now on the method answers meta.code = code without data (0 ends it). */
    public synchronized void forceCode(String method, int code) { if (code == 0) forced.remove(method); else forced.put(method, code); }

    public synchronized void setClockOffset(long millis) { clockOffset = millis; }

    public synchronized long now() { return System.currentTimeMillis() + clockOffset; }

    // ---- what it received ----
    public synchronized List<JSONObject> positions(String token) { return new ArrayList<>(positions.getOrDefault(token, new ArrayList<>())); }
    public synchronized List<JSONObject> emergencies() { return new ArrayList<>(emergencies); }
    public synchronized List<JSONObject> quits() { return new ArrayList<>(quits); }
    public synchronized List<String> requests() { return new ArrayList<>(requests); }
    public synchronized List<JSONObject> debugPosts() { return new ArrayList<>(debugPosts); }

    public synchronized JSONObject race(String key) { JSONObject k = keys.optJSONObject(key); return k == null ? null : k.optJSONObject("race"); }

    /** Tokens of the keys whose race has this id, or null when no key has that race. */
    public synchronized List<String> tokens(String raceId) {
        List<String> out = null;
        for (String key : keys.keySet()) {
            JSONObject race = race(key);
            if (race == null || !raceId.equals(race.optString("id"))) continue;
            if (out == null) out = new ArrayList<>();
            if (tokenOf(key) != null) out.add(tokenOf(key));
        }
        return out;
    }

    synchronized JSONObject rpc(String text) throws JSONException {
        JSONObject out = new JSONObject().put("jsonrpc", "2.0"), req;
        try {
            req = new JSONObject(text);
        } catch (JSONException e) {
            return out.put("id", JSONObject.NULL).put("error", new JSONObject().put("code", -32700).put("message", "Parse error"));
        }
        String method = req.optString("method");
        JSONObject p = req.optJSONObject("params") == null ? new JSONObject() : req.getJSONObject("params");
        // The id comes back as a string even when the request sent a number, and a request without
        // an id still gets an answer with a null id. JSON-RPC 2.0, in contrast, returns the id
        // exactly as sent and sends no answer to a notification.
        out.put("id", req.has("id") ? String.valueOf(req.get("id")) : JSONObject.NULL);
        requests.add(method);
        String key = null;
        int code = 200;
        switch (method) {
            case "status": key = p.optString("key"); code = !keys.has(key) ? 401 : race(key) == null ? 600 : 200; break;
            case "positions": key = keyOf(p.optString("token")); code = key == null ? 401 : race(key) == null ? 600 : 200; break;
            case "emergency": emergencies.add(p); break;
            case "quit": quits.add(p); break;
            default: return out.put("error", new JSONObject().put("code", -32601).put("message", "Method not found"));
        }
        Integer f = forced.get(method);
        JSONObject meta = new JSONObject(), result = new JSONObject().put("meta", meta);
        if (f != null) {
            code = f;
        } else if (key != null && code != 401) {
            JSONArray a = method.equals("positions") ? p.optJSONArray("positions") : null;
            for (int i = 0; a != null && i < a.length(); i++) {
                positions.computeIfAbsent(p.optString("token"), t -> new ArrayList<>()).add(a.getJSONObject(i));
            }
            if (code == 200) result.put("data", new JSONObject().put("race", race(key))
                    .put("config", new JSONObject().put("timestamp", now() / 1000).put("leap_seconds", 18)));
        }
        meta.put("code", code);
        if (key != null && popups.containsKey(key)) meta.put("popup", popups.get(key));
        if (log != null) log.println("race server: " + method + " " + p + " -> " + code);
        return out.put("result", result);
    }

    private String keyOf(String token) {
        for (String key : keys.keySet()) if (token.equals(tokenOf(key))) return key;
        return null;
    }

    private String tokenOf(String key) {
        JSONObject k = keys.optJSONObject(key);
        return k == null || !(k.opt("token") instanceof String) ? null : k.optString("token");
    }

    private synchronized void debugPost(String text) {
        try {
            debugPosts.add(new JSONObject(text));
        } catch (JSONException e) {
            Map<String, String> m = new HashMap<>();
            m.put("body", text);
            debugPosts.add(new JSONObject(m));
        }
        if (log != null) log.println("debug post: " + text);
    }

    /** The request body, gunzipped when it says so (Content-Encoding) or starts with the gzip magic 1f 8b. */
    static String body(HttpExchange ex) throws IOException {
        byte[] b;
        try (InputStream in = ex.getRequestBody()) { b = in.readAllBytes(); }
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")) || b.length > 1 && b[0] == 0x1f && b[1] == (byte) 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(b))) { b = in.readAllBytes(); }
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange ex, int code, String text, String type) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
