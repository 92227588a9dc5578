// A stand-in base for the outside HTTPS servers the app calls (BreezoMeter, Nest, LuxGEO), for running the app
// here: an HttpsServer on localhost whose certificate comes from the keystore named by the system property
// standin.keystore (else javax.net.ssl.trustStore), so the app's HttpsURLConnection trusts it.
package standin.providers;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public abstract class HttpsStandIn implements HttpHandler {

    static final Gson GSON = new Gson();

    private HttpsServer server;

    /** The system properties through which the app reaches this server; start() points them here. */
    protected abstract String[] hostProperties();

    protected abstract void serve(HttpExchange ex, String path, Map<String, String> params) throws IOException;

    public synchronized int start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this);
        server.start();
        for (String property : hostProperties()) {
            System.setProperty(property, getUrl());
        }
        return getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "https://localhost:" + getPort();
    }

    static SSLContext sslContext() throws Exception {
        String path = System.getProperty("standin.keystore", System.getProperty("javax.net.ssl.trustStore"));
        char[] password = System.getProperty("standin.keystorePassword",
                System.getProperty("javax.net.ssl.trustStorePassword", "")).toCharArray();
        if (path == null) {
            throw new IllegalStateException("No keystore: set standin.keystore or javax.net.ssl.trustStore");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex, ex.getRequestURI().getPath(), params(ex));
        } catch (RuntimeException e) {
            // An exception inside serve becomes a 500 in this stub's own error shape, carrying the
            // exception text, not in the provider's shape.
            json(ex, 500, error("server_error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** Query parameters, then form fields of the body; values URL-decoded. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(readAll(in), StandardCharsets.UTF_8);
        }
        for (String part : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, Object> error(String code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error", code);
        error.put("error_description", message);
        return error;
    }

    static void json(HttpExchange ex, int status, Object body) throws IOException {
        answer(ex, status, "application/json", GSON.toJson(body));
    }

    static void answer(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }
}
