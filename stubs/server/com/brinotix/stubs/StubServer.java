// Stand-in for the app's account server and update server, for local runs and tests.
// Reached through the JVM proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT),
// so requests arrive with absolute-form URIs and are routed by the URI's path alone.
package com.brinotix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File dataDir;
    private final Map<String, String[]> accounts = new HashMap<>(); // account -> {password, uid}
    private int nextUid = 10001;
    private HttpServer server;
    private ExecutorService executor;

    private StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static StubServer start(File dataDir) throws IOException {
        StubServer s = new StubServer(dataDir);
        s.loadAccounts();
        Integer port = Integer.getInteger("http.proxyPort");
        if (port == null) throw new IOException("system property http.proxyPort is not set");
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        String dir = args.length > 0 ? args[0] : System.getProperty("ipcamera.server.data");
        if (dir == null) throw new IllegalArgumentException("usage: StubServer <dataDir>");
        start(new File(dir));
        System.out.println("stub server on 127.0.0.1:" + Integer.getInteger("http.proxyPort") + ", data " + dir);
    }

    private void loadAccounts() throws IOException {
        File f = new File(dataDir, "accounts.txt");
        if (!f.isFile()) return;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\s+");
            if (p.length < 3) continue;
            accounts.put(p[0], new String[] {p[1], p[2]});
            try { nextUid = Math.max(nextUid, Integer.parseInt(p[2]) + 1); } catch (NumberFormatException ignored) { }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            if (path != null && path.startsWith("/download/")) {
                download(ex, path.substring("/download/".length()));
                return;
            }
            String json;
            switch (path == null ? "" : path) {
                case "/cloud/user/check" -> json = check(q.get("account"));
                case "/cloud/user/signup" -> json = signup(q.get("account"), q.get("password"), q.get("lang"));
                case "/cloud/user/signin" -> json = signin(q.get("account"), q.get("password"));
                default -> { send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8)); return; }
            }
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized String check(String account) {
        if (isEmpty(account)) return "{\"rs\":102}";
        return accounts.containsKey(account) ? "{\"rs\":101}" : "{\"rs\":0}";
    }

    private synchronized String signup(String account, String password, String lang) {
        if (isEmpty(account) || isEmpty(password) || isEmpty(lang)) return "{\"rs\":102}";
        if (accounts.containsKey(account)) return "{\"rs\":101}";
        accounts.put(account, new String[] {password, String.valueOf(nextUid++)});
        System.out.println("signup account=" + account + " lang=" + lang);
        return "{\"rs\":0}";
    }

    private synchronized String signin(String account, String password) {
        String[] a = account == null ? null : accounts.get(account);
        if (a == null || !a[0].equals(password)) return "{\"rs\":103}";
        byte[] sid = new byte[16];
        RANDOM.nextBytes(sid);
        return "{\"rs\":0,\"uid\":\"" + escape(a[1]) + "\",\"sid\":\"" + HexFormat.of().formatHex(sid) + "\"}";
    }

    private void download(HttpExchange ex, String rel) throws IOException {
        File base = dataDir.getCanonicalFile();
        File f = new File(base, rel).getCanonicalFile();
        if (!f.toPath().startsWith(base.toPath()) || !f.isFile()) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
