/*
 * A small working stand-in for the app's backend. The launcher and the tests start it on
 * 127.0.0.1 (a free port) and point Bromy.dataUrl, appsInfoUrl and otherAppsUrl at it. Every answer
 * is computed from the content data (stubs/server/content.json), the media folder
 * (stubs/server/media), the server's own state and the request; nothing is canned.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppServer {
    static final String SECTIONS_CREATE = "create table sections(id INTEGER PRIMARY KEY, background_pic text,"
            + " title text, pic text, module text, startColor text, endColor text, ads text)";
    static final String[] SECTION_COLS = {"id", "background_pic", "title", "pic", "module", "startColor", "endColor", "ads"};
    static final String[] NUMBER_COLS = {"id", "section_id", "Number", "title", "song", "sound", "pic", "balloon_pic", "writeNumber_pic"};
    static final String[] ITEM_COLS = {"id", "section_id", "title", "song", "pic"};

    private final File contentFile;
    private final File mediaDir;
    private HttpServer server;
    private ExecutorService executor;
    private File zip; // the generated content zip; null until generateAppData succeeds
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final List<Map<String, String>> appInfos = new ArrayList<>();
    private int nextUserId = 1;

    public AppServer(File contentFile, File mediaDir) {
        this.contentFile = contentFile;
        this.mediaDir = mediaDir;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "appserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        if (zip != null) zip.delete();
        server = null;
        executor = null;
        zip = null;
    }

    public int port() { return server.getAddress().getPort(); }
    public String dataUrl() { return "http://127.0.0.1:" + port() + "/api.php?action="; }
    public String appsInfoUrl() { return "http://127.0.0.1:" + port() + "/apps/info.php"; }
    public String otherAppsUrl() { return "http://127.0.0.1:" + port() + "/apps/other.php"; }

    /** The fields stored for a user id (saveUsers / updateUserSettings), or null when unknown. */
    public synchronized Map<String, String> user(String id) {
        Map<String, String> u = users.get(id);
        return u == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(u));
    }

    /** The query fields of every app-info request, in arrival order. */
    public synchronized List<Map<String, String>> appInfos() {
        return Collections.unmodifiableList(new ArrayList<>(appInfos));
    }

    /** True once generateAppData has built the content zip. */
    public synchronized boolean generated() { return zip != null; }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) {
        try (InputStream in = ex.getRequestBody()) {
            while (in.read() != -1) { /* drain any body */ }
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/api.php")) {
                api(ex, q);
            } else if (path.equals("/apps/info.php")) {
                synchronized (this) { appInfos.add(Collections.unmodifiableMap(q)); }
                sendJson(ex, new JSONObject().put("respond", 1));
            } else if (path.equals("/apps/other.php")) {
                send(ex, 200, "text/html; charset=utf-8", otherAppsPage().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String action = q.containsKey("action") ? q.get("action") : "";
        switch (action) {
            case "mobileads": sendJson(ex, ads(q)); break;
            case "getVersion": sendJson(ex, version()); break;
            case "generateAppData": sendJson(ex, generateAppData()); break;
            case "getAppData": sendZip(ex); break;
            case "generateAppContent": sendJson(ex, appContent()); break;
            case "getIp":
                sendJson(ex, new JSONObject().put("respond", 1)
                        .put("ip", ex.getRemoteAddress().getAddress().getHostAddress()));
                break;
            case "saveUsers": sendJson(ex, saveUser(q)); break;
            case "updateUserSettings": sendJson(ex, updateSettings(q)); break;
            default: sendJson(ex, new JSONObject().put("respond", 0).put("status", "unknown action"));
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private void sendJson(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        }
    }

    // ---- actions ----

    private JSONObject content() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(contentFile.toPath()), StandardCharsets.UTF_8));
    }

    private JSONArray ads(Map<String, String> q) throws IOException, JSONException {
        JSONArray out = new JSONArray();
        if (!"android".equalsIgnoreCase(q.get("mobile"))) return out;
        JSONArray ads = content().optJSONArray("ads");
        for (int i = 0; ads != null && i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            out.put(new JSONObject().put("Active", ad.optBoolean("active")).put("Type", ad.optString("type"))
                    .put("AppID", ad.optString("appId")).put("AdunitID", ad.optString("adUnitId")));
        }
        return out;
    }

    private JSONObject version() throws IOException, JSONException {
        JSONObject c = content();
        int v = c.optInt("version", 1);
        String folder = c.optString("dataFolder", "content");
        return new JSONObject().put("respond", generated() ? 1 : 0)
                .put("home_background", c.optString("home_background"))
                .put("version", v)
                .put("about", c.optString("about"))
                .put("previousVersionFolder", v > 1 ? folder + "_v" + (v - 1) : "")
                .put("zippedFileName", folder + "_v" + v + ".zip")
                .put("extractedFolderName", folder + "_v" + v);
    }

    private synchronized JSONObject generateAppData() throws IOException, JSONException {
        if (mediaDir == null || !mediaDir.isDirectory()) {
            return new JSONObject().put("respond", 0).put("status", "no media folder");
        }
        File out = File.createTempFile("appserver-content", ".zip");
        out.deleteOnExit();
        Path root = mediaDir.toPath();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            paths = walk.filter(p -> !p.equals(root)).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out.toPath()))) {
            for (Path p : paths) {
                String name = root.relativize(p).toString().replace(File.separatorChar, '/');
                boolean dir = Files.isDirectory(p);
                zos.putNextEntry(new ZipEntry(dir ? name + "/" : name));
                if (!dir) Files.copy(p, zos);
                zos.closeEntry();
            }
        }
        if (zip != null) zip.delete();
        zip = out;
        return new JSONObject().put("respond", 1);
    }

    private void sendZip(HttpExchange ex) throws IOException, JSONException {
        File z;
        synchronized (this) { z = zip; }
        if (z == null) {
            send(ex, 404, "application/json; charset=utf-8",
                    new JSONObject().put("respond", 0).put("status", "no content generated").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(z.toPath());
        send(ex, 200, "application/zip", body);
    }

    private JSONObject appContent() throws IOException, JSONException {
        JSONArray sections = content().optJSONArray("sections");
        JSONArray out = new JSONArray();
        Set<String> created = new HashSet<>();
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject s = sections.getJSONObject(i);
            String module = s.optString("module");
            JSONArray rows = s.optJSONArray("rows");
            JSONArray inserts = new JSONArray();
            String create = "";
            if (rows != null && rows.length() > 0) {
                String[] cols = rows.getJSONObject(0).has("Number") ? NUMBER_COLS : ITEM_COLS;
                if (created.add(module.toLowerCase())) create = createTable(module, cols);
                for (int j = 0; j < rows.length(); j++) {
                    JSONObject row = new JSONObject(rows.getJSONObject(j).toString()).put("section_id", s.opt("id"));
                    inserts.put(insert(module, cols, row));
                }
            }
            out.put(new JSONObject().put("title", s.optString("title")).put("module", module)
                    .put("sqlLiteSectionInsert", insert("sections", SECTION_COLS, s))
                    .put("sqlLiteModuleCreate", create)
                    .put(module, inserts));
        }
        return new JSONObject().put("respond", 1).put("sqlLiteSectionsCreate", SECTIONS_CREATE).put("sections", out);
    }

    private static String createTable(String table, String[] cols) {
        StringBuilder sb = new StringBuilder("create table ").append(table).append("(");
        for (int i = 0; i < cols.length; i++) {
            String type = cols[i].equals("id") ? "INTEGER PRIMARY KEY" : cols[i].equals("section_id") ? "INTEGER" : "text";
            sb.append(i == 0 ? "" : ", ").append(cols[i]).append(' ').append(type);
        }
        return sb.append(")").toString();
    }

    private static String insert(String table, String[] cols, JSONObject row) {
        StringBuilder names = new StringBuilder(), values = new StringBuilder();
        for (int i = 0; i < cols.length; i++) {
            names.append(i == 0 ? "" : ", ").append(cols[i]);
            values.append(i == 0 ? "" : ", ").append(literal(row.opt(cols[i])));
        }
        return "insert into " + table + "(" + names + ") values(" + values + ")";
    }

    /** Numbers unquoted, booleans as 1/0, everything else a quoted string with ' doubled. */
    private static String literal(Object v) {
        if (v instanceof Number) return v.toString();
        if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
        String s = (v == null || v == JSONObject.NULL) ? "" : v.toString();
        return "'" + s.replace("'", "''") + "'";
    }

    private synchronized JSONObject saveUser(Map<String, String> q) throws JSONException {
        String name = q.get("name"), token = q.get("token");
        if (name == null || name.trim().isEmpty() || token == null || token.trim().isEmpty()) {
            return new JSONObject().put("respond", 0).put("status", "name and token are required");
        }
        String id = String.valueOf(nextUserId++);
        Map<String, String> u = new LinkedHashMap<>();
        for (String k : new String[]{"token", "ip", "name", "age"}) if (q.containsKey(k)) u.put(k, q.get(k));
        u.put("id", id);
        users.put(id, u);
        return new JSONObject().put("respond", 1).put("status", "Welcome " + name).put("id", id);
    }

    private synchronized JSONObject updateSettings(Map<String, String> q) throws JSONException {
        String id = q.get("id");
        if (id == null || id.isEmpty() || !users.containsKey(id)) {
            id = String.valueOf(nextUserId++);
            users.put(id, new LinkedHashMap<>());
        }
        Map<String, String> u = users.get(id);
        for (Map.Entry<String, String> e : q.entrySet()) if (!e.getKey().equals("action")) u.put(e.getKey(), e.getValue());
        u.put("id", id);
        return new JSONObject().put("respond", 1).put("id", id).put("status", "Settings saved");
    }

    private String otherAppsPage() throws IOException, JSONException {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Other apps</title></head>\n"
                + "<body>\n<h1>Other apps</h1>\n<ul>\n");
        JSONArray apps = content().optJSONArray("otherApps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            sb.append("<li>").append(apps.optString(i).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</li>\n");
        }
        return sb.append("</ul>\n</body></html>\n").toString();
    }
}
