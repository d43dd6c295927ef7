// Local replacement of the EPO (GPS almanac) download host, for runs and tests on 127.0.0.1: it serves
// GET /epo/<name> (EPO_GPS_3_n.DAT and its .MD5 text) from a directory that the caller fills, answering
// 404 for a file it does not hold. The query the app adds (vendor, project, device id) is not checked.
package com.pelvador.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class EpoServer {
    public static final int PORT = 18089;

    private final HttpServer server;
    private final File dir;

    public EpoServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/epo/", this::handle);
    }

    public EpoServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/epo/".length());
        File file = new File(dir, name);
        if (name.contains("/") || !file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        new EpoServer(new File(args.length > 0 ? args[0] : ".")).start();
        System.out.println("EPO server on 127.0.0.1:" + PORT);
    }
}
