package com.pelvador.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/*
 * Small replacement for the Strava v3 REST API on 127.0.0.1 (JDK HttpServer), for runs and tests.
 * It handles the requests the app sends: POST /api/v3/oauth/token (authorization_code and
 * refresh_token grants), GET /api/v3/athlete, POST /api/v3/activities and POST /api/v3/uploads
 * (multipart GPX). Tokens it issues are checked on each call; an unknown or expired token gets
 * Strava's 401 body. Created activities and uploads are kept and can be read back.
 */
public class StravaServer {
    /** The port of the manifest meta-data sns.strava.ApiHost (http://127.0.0.1:18091). */
    private static final int PORT = 18091;
    public static class Upload {
        public final long id;
        public final Map<String, String> fields;
        public final byte[] file;

        Upload(long id, Map<String, String> fields, byte[] file) {
            this.id = id;
            this.fields = fields;
            this.file = file;
        }
    }

    private final HttpServer server;
    private final Map<String, Long> accessTokens = new HashMap<>();   // token -> expires_at (s)
    private final Map<String, String> refreshTokens = new HashMap<>(); // refresh -> code/athlete
    private final Map<String, String> authCodes = new HashMap<>();
    public final List<Map<String, String>> activities = new ArrayList<>();
    public final List<Upload> uploads = new ArrayList<>();
    public final long athleteId = 4242;
    private long nextId = 1000;

    public StravaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/api/v3/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** An authorization code as the Strava login page would hand out. */
    public synchronized String newAuthCode() {
        String code = UUID.randomUUID().toString();
        authCodes.put(code, "");
        return code;
    }

    /** A refresh token for an earlier login, as if its access token had run out. */
    public synchronized String newRefreshToken() {
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, "");
        return refresh;
    }

    /** Issues an access token valid for the given seconds. */
    public synchronized String newAccessToken(long validSeconds) {
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, System.currentTimeMillis() / 1000 + validSeconds);
        return token;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        try {
            if (path.equals("/api/v3/oauth/token") && ex.getRequestMethod().equals("POST")) {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                String grant = form.get("grant_type");
                boolean ok = "authorization_code".equals(grant) ? authCodes.remove(form.get("code")) != null
                        : "refresh_token".equals(grant) && refreshTokens.remove(form.get("refresh_token")) != null;
                if (!ok) {
                    send(ex, 400, error("Bad Request", grant != null && grant.startsWith("refresh") ? "refresh_token" : "code", "invalid"));
                    return;
                }
                long expiresAt = System.currentTimeMillis() / 1000 + 21600;
                String token = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
                accessTokens.put(token, expiresAt);
                refreshTokens.put(refresh, "");
                send(ex, 200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + token + "\",\"refresh_token\":\"" + refresh
                        + "\",\"expires_at\":" + expiresAt + ",\"expires_in\":21600,\"athlete\":" + athlete() + "}");
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Long expires = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
            if (expires == null || expires < System.currentTimeMillis() / 1000) {
                send(ex, 401, error("Authorization Error", "access_token", "invalid"));
                return;
            }
            if (path.equals("/api/v3/athlete")) {
                send(ex, 200, athlete());
            } else if (path.equals("/api/v3/activities") && ex.getRequestMethod().equals("POST")) {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                long id = nextId++;
                activities.add(form);
                send(ex, 201, "{\"id\":" + id + ",\"name\":\"" + form.get("name") + "\"}");
            } else if (path.equals("/api/v3/uploads") && ex.getRequestMethod().equals("POST")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                Map<String, String> fields = new HashMap<>();
                byte[] file = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), fields);
                if (file == null || file.length == 0) {
                    send(ex, 400, error("Bad Request", "file", "empty"));
                    return;
                }
                long id = nextId++;
                uploads.add(new Upload(id, fields, file));
                send(ex, 201, "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"status\":\"Your activity is still being processed.\",\"error\":null}");
            } else {
                send(ex, 404, error("Record Not Found", "path", "invalid"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, error("Server Error", "body", e.toString()));
        }
    }

    private String athlete() {
        return "{\"id\":" + athleteId + ",\"username\":\"runner\",\"firstname\":\"Ann\",\"lastname\":\"Lee\",\"sex\":\"F\",\"country\":\"NL\",\"profile\":\"avatar/large.jpg\"}";
    }

    private static String error(String message, String field, String code) {
        return "{\"message\":\"" + message + "\",\"errors\":[{\"resource\":\"Athlete\",\"field\":\"" + field + "\",\"code\":\"" + code + "\"}]}";
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return form;
    }

    /** Fills the text parts into fields and returns the bytes of the part named "file". */
    private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> fields) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (String part : text.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String content = part.substring(head + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            int n = headers.indexOf("name=\"");
            if (n < 0) continue;
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            if (name.equals("file")) file = content.getBytes(StandardCharsets.ISO_8859_1);
            else fields.put(name, content);
        }
        return file;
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
