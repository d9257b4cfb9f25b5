/*
 * Stand-in for the blog's web server (https://blog.oneplus.net), which can't be reached here.
 * An HTTPS server on 127.0.0.1:443 with the build's test keystore, serving the files of the folder
 * it is given, by path; a path naming a folder serves its index.xml or index.html. The test JVM's
 * hosts file points blog.oneplus.net at it.
 */
package blogserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BlogServer {
    private static HttpsServer server;
    private static File root;
    private static volatile long delayMillis;

    /** Answers each request that much later, as a slow connection would, until the next serve. */
    public static void delay(long millis) {
        delayMillis = millis;
    }

    /** Serves root from now on, starting the server on first use. */
    public static synchronized void serve(File folder) throws Exception {
        root = folder;
        delayMillis = 0;
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isDirectory()) {
                File xml = new File(file, "index.xml");
                file = xml.exists() ? xml : new File(file, "index.html");
            }
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
