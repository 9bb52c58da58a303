/*
 * Serves canned files over HTTPS on the loopback address. start loads the key store, builds a TLS
 * context from it and sends every path to one handler, serve, which reads the matching file under
 * the data folder. stop then shuts the server down with no wait for open exchanges.
 */
package com.belnorio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the shop's API server (https://app.shop.example): serves each request path from
 * the file of the same path under a data folder (a path ending in "/" serves its "index" file),
 * query strings aside; a missing file answers 404. Runs point the app at it with a hosts file and
 * a trust store (see pom.xml), not with code changes.
 */
public class ShopServer {

    private final HttpsServer server;

    private ShopServer(HttpsServer server) {
        this.server = server;
    }

    /**
     * Serves dataDir on 127.0.0.1:443 with the PKCS12 key in keyStore (password "changeit").
     */
    public static ShopServer start(File dataDir, File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> serve(dataDir, exchange));
        server.start();
        return new ShopServer(server);
    }

    /**
     * Starts the server with the folders the build passes as system properties.
     */
    public static ShopServer start(File dataDir) throws Exception {
        return start(dataDir, new File(System.getProperty("server.keystore")));
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(File dataDir, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/")) {
            path = path + "index";
        }
        File file = new File(dataDir, path);
        boolean found = file.isFile()
                && file.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator);
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
