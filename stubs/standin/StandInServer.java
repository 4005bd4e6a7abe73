/*
 * Stand-in for the game's server and the tracking server, which can't be had here: a small
 * com.sun.net.httpserver server on this machine. POST /rest answers the way
 * library.Controller.processResponse reads an answer (s, c, a and d), taken from the request's
 * "data" field, and logs what it received under the tag "StandInServer". GET serves the files of a
 * folder. It listens on HTTP for the game server (gameServerUrl) and on HTTPS on port 11000 for the
 * tracking server, whose fixed name stubs/hosts points here; stubs/server.p12 holds its
 * self-signed certificate, which stubs/truststore.p12 trusts.
 */
package standin;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class StandInServer {
    public static final int TRACKING_PORT = 11000;
    private static final char[] PASSWORD = "standin".toCharArray();

    /** The "data" field of every POST received, oldest first. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final File folder;
    private final HttpServer http;
    private final HttpsServer https;

    /** Serves the files of folder on GET. */
    public StandInServer(File folder) throws Exception {
        this.folder = folder;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, TRACKING_PORT), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.start();
        }
    }

    /** The game server's POST address, on HTTP. */
    public String gameServerUrl() {
        return fileUrl("rest");
    }

    /** The address of a file that GET serves. */
    public String fileUrl(String name) {
        return "http://localhost:" + http.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                String data = null;
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : form.split("&")) {
                    if (pair.startsWith("data=")) {
                        data = URLDecoder.decode(pair.substring(5), "UTF-8");
                    }
                }
                Log.i("StandInServer", "received " + data);
                received.add(String.valueOf(data));
                JSONObject request = new JSONObject(data);
                JSONObject answer = new JSONObject();
                answer.put("s", true);
                answer.put("c", request.getString("c"));
                answer.put("a", request.getString("a"));
                answer.put("d", request.optJSONObject("d") == null ? new JSONObject() : request.getJSONObject("d"));
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                File file = new File(folder, exchange.getRequestURI().getPath());
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                } else {
                    status = 404;
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
