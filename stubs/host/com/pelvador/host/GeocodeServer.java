// Local replacement of the reverse-geocoding host (Google-style GET /maps/api/geocode/json?latlng=LAT,LNG),
// for runs and tests on 127.0.0.1:8089, which the manifest meta-data google.geocode.HOST names. It answers
// "OK" with the formatted_address of the nearest place its caller registered, "ZERO_RESULTS" with no
// results when none is registered, and "INVALID_REQUEST" for a missing or unreadable latlng.
package com.pelvador.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GeocodeServer {
    public static final int PORT = 8089;

    private final HttpServer server;
    private final List<Object[]> places = new ArrayList<>();

    public GeocodeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/maps/api/geocode/json", this::handle);
    }

    public GeocodeServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers a place: its address and where it lies. */
    public synchronized GeocodeServer addPlace(String address, double lat, double lng) {
        places.add(new Object[]{address, lat, lng});
        return this;
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private synchronized String nearest(double lat, double lng) {
        String best = null;
        double bestDist = Double.MAX_VALUE;
        for (Object[] p : places) {
            double d = distance(lat, lng, (Double) p[1], (Double) p[2]);
            if (d < bestDist) {
                bestDist = d;
                best = (String) p[0];
            }
        }
        return best;
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        String latlng = null;
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String kv : query.split("&")) {
                if (kv.startsWith("latlng=")) latlng = URLDecoder.decode(kv.substring(7), "UTF-8");
            }
        }
        String body;
        try {
            String[] parts = latlng.split(",");
            String address = nearest(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
            body = address == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
                    : "{\"results\":[{\"formatted_address\":" + quote(address) + "}],\"status\":\"OK\"}";
        } catch (RuntimeException e) {
            body = "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        GeocodeServer s = new GeocodeServer();
        for (int i = 0; i + 2 < args.length; i += 3) {
            s.addPlace(args[i], Double.parseDouble(args[i + 1]), Double.parseDouble(args[i + 2]));
        }
        s.start();
        System.out.println("Geocoding server on 127.0.0.1:" + PORT);
    }
}
