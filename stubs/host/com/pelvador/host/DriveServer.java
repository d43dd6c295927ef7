package com.pelvador.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/*
 * Small replacement for the Google Drive v3 REST API on 127.0.0.1 (JDK HttpServer), for runs and
 * tests of the backup. It keeps files (metadata and content) in memory and answers the requests the
 * app's Drive client sends: token exchange (/oauth2/v4/token), listing with a mimeType query,
 * metadata-only create (a folder), multipart create, media update, download (alt=media) and
 * delete. Calls need a token it issued.
 */
public class DriveServer {
    /** The port of the manifest meta-data backup.googledrive.ApiHost (http://127.0.0.1:18090). */
    private static final int PORT = 18090;
    private static final String FOLDER = "application/vnd.google-apps.folder";

    private final HttpServer server;
    private final Set<String> tokens = new HashSet<>();
    private final Set<String> authCodes = new HashSet<>();
    /** Drive id -> metadata (id, name, mimeType, parents, starred) and content. */
    public final Map<String, JSONObject> files = new LinkedHashMap<>();
    public final Map<String, byte[]> contents = new LinkedHashMap<>();

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String newAccessToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    public synchronized String newAuthCode() {
        String code = UUID.randomUUID().toString();
        authCodes.add(code);
        return code;
    }

    /** A folder made in the user's Drive; returns its Drive id. */
    public synchronized String addFolder(String name) {
        String id = UUID.randomUUID().toString();
        files.put(id, meta(id, name, FOLDER, null));
        return id;
    }

    private static JSONObject meta(String id, String name, String mimeType, String parent) {
        try {
            JSONObject json = new JSONObject().put("id", id).put("name", name).put("mimeType", mimeType).put("starred", false);
            if (parent != null) json.put("parents", new JSONArray().put(parent));
            return json;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        try {
            if (path.equals("/oauth2/v4/token") && method.equals("POST")) {
                Map<String, String> form = parseQuery(new String(body, StandardCharsets.UTF_8));
                if (!authCodes.remove(form.get("code"))) {
                    send(ex, 400, "{\"error\":\"invalid_grant\"}");
                    return;
                }
                send(ex, 200, "{\"access_token\":\"" + newAccessToken() + "\",\"refresh_token\":\"" + UUID.randomUUID() + "\",\"expires_in\":3599,\"token_type\":\"Bearer\"}");
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                send(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
                return;
            }
            if (path.equals("/drive/v3/files") && method.equals("GET")) {
                String q = query.getOrDefault("q", "");
                JSONArray list = new JSONArray();
                for (JSONObject f : files.values()) {
                    boolean folder = FOLDER.equals(f.getString("mimeType"));
                    if (q.contains("mimeType = '" + FOLDER + "'") && !folder) continue;
                    if (q.contains("mimeType != '" + FOLDER + "'") && folder) continue;
                    list.put(f);
                }
                send(ex, 200, new JSONObject().put("files", list).toString());
            } else if ((path.equals("/upload/drive/v3/files") || path.equals("/drive/v3/files")) && method.equals("POST")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                // a multipart create (metadata and content), or a metadata-only one (a folder)
                byte[][] parts = path.startsWith("/upload") ? parseRelated(body, type.substring(type.indexOf("boundary=") + 9)) : new byte[][] {body, null};
                JSONObject m = new JSONObject(new String(parts[0], StandardCharsets.UTF_8));
                String id = UUID.randomUUID().toString();
                JSONArray parents = m.optJSONArray("parents");
                JSONObject f = meta(id, m.getString("name"), m.getString("mimeType"), parents != null ? parents.getString(0) : null);
                files.put(id, f);
                if (parts[1] != null) contents.put(id, parts[1]);
                send(ex, 200, f.toString());
            } else if (path.startsWith("/upload/drive/v3/files/") && method.equals("PATCH")) {
                String id = path.substring("/upload/drive/v3/files/".length());
                if (!files.containsKey(id)) {
                    send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
                    return;
                }
                contents.put(id, body);
                send(ex, 200, files.get(id).toString());
            } else if (path.startsWith("/drive/v3/files/")) {
                String id = path.substring("/drive/v3/files/".length());
                if (!files.containsKey(id)) {
                    send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
                } else if (method.equals("DELETE")) {
                    files.remove(id);
                    contents.remove(id);
                    ex.sendResponseHeaders(204, -1);
                    ex.close();
                } else if ("media".equals(query.get("alt"))) {
                    byte[] data = contents.get(id);
                    ex.getResponseHeaders().set("Content-Type", files.get(id).getString("mimeType"));
                    ex.sendResponseHeaders(200, data.length);
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(data);
                    }
                } else {
                    send(ex, 200, files.get(id).toString());
                }
            } else {
                send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
            }
        } catch (Exception e) {
            send(ex, 500, "{\"error\":{\"code\":500,\"message\":\"" + e + "\"}}");
        }
    }

    /** The two parts (metadata JSON, content) of a multipart/related body. */
    private static byte[][] parseRelated(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        byte[][] parts = new byte[2][];
        int n = 0;
        for (String part : text.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || n == 2) continue;
            String content = part.substring(head + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            parts[n++] = content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return parts;
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
