/*
 * Runs a JDK HttpServer on a loopback port that the system picks, so url() gives a new port on
 * each run, and start() must follow construction and any addUser or addProject calls meant to
 * apply before requests arrive. Each request goes through the single synchronized handle method.
 * It checks the Authorization header and answers the root path and the project list, then requires
 * a known X-Project-id and routes on the first path segment (files or collections), an optional
 * item id and a trailing data segment. All items draw from one id counter, whatever their project
 * or kind, and deleting a collection also removes, recursively, every item whose parent id is that
 * collection. The public lookups share the handler's lock, so tests can read stored names and file
 * contents while the server runs. A JSONException or runtime exception during handling gives 400.
 */
package cloud;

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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the cloud server that CloudApiClient talks to: the REST endpoints it calls, served
 * on 127.0.0.1 and kept in memory. Every request needs Basic auth of a known user; item requests
 * need the X-Project-id of one of that server's projects, and each project has its own
 * collections (folders) and files. A file is stored with its name split into the name and its
 * extension (contentType); uploads arrive gzip-compressed and are stored unpacked; mode=rename
 * gives a clashing upload the name "name (n)".
 */
public class CloudServer {

    private final HttpServer server;
    private final Map<String, String> users = new HashMap<>();
    private final List<JSONObject> projects = new ArrayList<>();
    /** Items by id: collections and files, each with its project. */
    private final Map<String, Item> items = new LinkedHashMap<>();
    private int nextId = 1;

    private static final class Item {
        String id, project, parentId, name, contentType;
        boolean file;
        byte[] data;
        long modified = System.currentTimeMillis();
    }

    public CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", this::handle);
    }

    public CloudServer addUser(String login, String password) {
        users.put(login, password);
        return this;
    }

    public CloudServer addProject(String id, String name, boolean isDefault) {
        try {
            projects.add(new JSONObject().put("id", id).put("name", name).put("isDefault", isDefault));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public CloudServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL, as the app's Server setting holds it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    /** The content of the file with this name and extension in a project's collection, or null. */
    public synchronized byte[] fileData(String project, String parentId, String name, String contentType) {
        for (Item item : items.values())
            if (item.file && item.project.equals(project) && eq(item.parentId, parentId)
                    && item.name.equals(name) && item.contentType.equals(contentType))
                return item.data;
        return null;
    }

    /** The names of the collections and files (name.extension) in a project's collection. */
    public synchronized List<String> names(String project, String parentId) {
        List<String> names = new ArrayList<>();
        for (Item item : items.values())
            if (item.project.equals(project) && eq(item.parentId, parentId))
                names.add(item.file ? item.name + "." + item.contentType : item.name);
        return names;
    }

    /** The id of the collection with this name in a project's collection, or null. */
    public synchronized String collectionId(String project, String parentId, String name) {
        for (Item item : items.values())
            if (!item.file && item.project.equals(project) && eq(item.parentId, parentId) && item.name.equals(name))
                return item.id;
        return null;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String login = authorizedUser(exchange);
            if (login == null) {
                send(exchange, 401, null);
                return;
            }
            String path = exchange.getRequestURI().getPath().substring("/v1/".length());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (path.isEmpty()) {
                send(exchange, 200, "{}");
                return;
            }
            if (path.equals("projects") && method.equals("GET")) {
                send(exchange, 200, new JSONArray(projects).toString());
                return;
            }
            String project = exchange.getRequestHeaders().getFirst("X-Project-id");
            if (!knownProject(project)) {
                send(exchange, 400, null);
                return;
            }
            String[] parts = path.split("/");
            boolean files = parts[0].equals("files");
            if (!files && !parts[0].equals("collections")) {
                send(exchange, 404, null);
                return;
            }
            if (parts.length == 1) {
                if (method.equals("GET"))
                    list(exchange, project, files, files ? query.get("collectionId") : query.get("parentId"));
                else if (method.equals("POST"))
                    create(exchange, project, files, query);
                else
                    send(exchange, 405, null);
                return;
            }
            Item item = items.get(parts[1]);
            if (item == null || item.file != files || !item.project.equals(project)) {
                send(exchange, 404, null);
                return;
            }
            if (parts.length == 3 && parts[2].equals("data") && files && method.equals("GET")) {
                send(exchange, 200, item.data);
            } else if (parts.length == 2 && method.equals("GET")) {
                send(exchange, 200, json(item).toString());
            } else if (parts.length == 2 && (method.equals("PATCH") || method.equals("PUT"))) {
                item.name = new JSONObject(new String(body(exchange, false), StandardCharsets.UTF_8)).getString("name");
                item.modified = System.currentTimeMillis();
                send(exchange, 200, json(item).toString());
            } else if (parts.length == 2 && method.equals("DELETE")) {
                delete(item);
                send(exchange, 204, null);
            } else {
                send(exchange, 405, null);
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, null);
        } finally {
            exchange.close();
        }
    }

    private String authorizedUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic "))
            return null;
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && credentials[1].equals(users.get(credentials[0])) ? credentials[0] : null;
    }

    private boolean knownProject(String id) {
        for (JSONObject project : projects)
            if (project.optString("id").equals(id))
                return true;
        return false;
    }

    private void list(HttpExchange exchange, String project, boolean files, String parentId) throws IOException, JSONException {
        String parent = parentId == null || parentId.equals("null") ? null : parentId;
        JSONArray array = new JSONArray();
        for (Item item : items.values())
            if (item.file == files && item.project.equals(project) && eq(item.parentId, parent))
                array.put(json(item));
        send(exchange, 200, array.toString());
    }

    private void create(HttpExchange exchange, String project, boolean files, Map<String, String> query)
            throws IOException, JSONException {
        Item item = new Item();
        item.id = String.valueOf(nextId++);
        item.project = project;
        item.file = files;
        if (files) {
            String parent = query.get("collectionId");
            item.parentId = parent == null || parent.equals("null") ? null : parent;
            String disposition = exchange.getRequestHeaders().getFirst("Content-Disposition");
            String fileName = URLDecoder.decode(disposition.replaceAll(".*filename=\"([^\"]*)\".*", "$1"), "UTF-8");
            int dot = fileName.lastIndexOf('.');
            item.name = dot < 0 ? fileName : fileName.substring(0, dot);
            item.contentType = dot < 0 ? "" : fileName.substring(dot + 1);
            item.data = body(exchange, "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")));
            if ("rename".equals(query.get("mode"))) {
                String base = item.name;
                for (int n = 1; fileData(project, item.parentId, item.name, item.contentType) != null; n++)
                    item.name = base + " (" + n + ")";
            }
        } else {
            JSONObject request = new JSONObject(new String(body(exchange, false), StandardCharsets.UTF_8));
            item.name = request.getString("name");
            item.parentId = request.has("parentId") ? request.getString("parentId") : null;
        }
        items.put(item.id, item);
        send(exchange, 201, json(item).toString());
    }

    private void delete(Item item) {
        items.remove(item.id);
        for (Item child : new ArrayList<>(items.values()))
            if (item.id.equals(child.parentId) && items.containsKey(child.id))
                delete(child);
    }

    private static JSONObject json(Item item) throws JSONException {
        JSONObject json = new JSONObject().put("id", item.id).put("name", item.name).put("modificationDate", item.modified);
        if (item.parentId != null)
            json.put(item.file ? "collectionId" : "parentId", item.parentId);
        if (item.file)
            json.put("contentType", item.contentType);
        return json;
    }

    /** The request body, unpacked when gzip-encoded. */
    private static byte[] body(HttpExchange exchange, boolean gzip) throws IOException {
        InputStream in = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return query;
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0]
                : body instanceof byte[] ? (byte[]) body : ((String) body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
    }
}
