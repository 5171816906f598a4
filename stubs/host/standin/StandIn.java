/*
 * Stand-in for the servers the app names by fixed origins (https://portal.example, studio.example,
 * service.example, shop.example, portal-updates.example): one HTTPS server on 127.0.0.1:443, which
 * stubs/hosts points those names at, with the certificate that stubs/certs.sh makes for all of them.
 * Each endpoint is its own class in this folder, routed here by host and path; each checks what the
 * app sends and computes its reply from that input and the state it keeps.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    /** Serves one route; throwing answers 500. */
    public interface Endpoint { void serve(Call call) throws Exception; }

    /** "host/path" keys; a key ending in "/" also serves every path below it. */
    private static final Map<String, Endpoint> ROUTES = new LinkedHashMap<>();
    private static HttpsServer server;

    private StandIn() {}

    static synchronized void route(String host, String path, Endpoint endpoint) { ROUTES.put(host + path, endpoint); }

    /** Starts the server once per JVM, with every endpoint of this folder registered. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        // Each endpoint class registers its routes here.
        BusinessDesk.register();
        NexusApi.register();
        PortalResume.register();
        NetworkAudit.register();
        PortalEvents.register();
        StudioFeed.register();
        AssistantService.register();
        ShopCatalog.register();
        UpdateFeed.register();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", StandIn::dispatch);
        https.start();
        server = https;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
        String path = exchange.getRequestURI().getPath();
        Endpoint endpoint;
        synchronized (StandIn.class) {
            endpoint = ROUTES.get(host + path);
            String best = "";
            if (endpoint == null) for (Map.Entry<String, Endpoint> route : ROUTES.entrySet())
                if (route.getKey().endsWith("/") && (host + path).startsWith(route.getKey())
                        && route.getKey().length() > best.length()) {
                    best = route.getKey();
                    endpoint = route.getValue();
                }
        }
        Call call = new Call(exchange, host, path);
        try {
            if (endpoint == null) call.reply(404, "text/plain", "introuvable");
            else endpoint.serve(call);
        } catch (Exception e) {
            if (!call.answered) call.reply(500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** One request: its form, query and headers, and the reply helpers. */
    public static final class Call {
        public final HttpExchange exchange;
        public final String host, path;
        private Map<String, String> form;
        private byte[] body;
        boolean answered;

        Call(HttpExchange exchange, String host, String path) {
            this.exchange = exchange;
            this.host = host;
            this.path = path;
        }

        public String method() { return exchange.getRequestMethod(); }

        public String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

        public byte[] body() throws IOException {
            if (body == null) body = exchange.getRequestBody().readAllBytes();
            return body;
        }

        /** The url-encoded form of the body (POST) merged over the query string. */
        public Map<String, String> form() throws IOException {
            if (form != null) return form;
            form = decode(exchange.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                form.putAll(decode(new String(body(), StandardCharsets.UTF_8)));
            return form;
        }

        public String field(String name) throws IOException { return form().getOrDefault(name, ""); }

        public void reply(int status, String type, String text, String... headers) throws IOException {
            reply(status, type, text.getBytes(StandardCharsets.UTF_8), headers);
        }

        /** headers: name, value, name, value… */
        public void reply(int status, String type, byte[] data, String... headers) throws IOException {
            answered = true;
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            for (int i = 0; i + 1 < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            boolean empty = status == 304 || status == 204 || "HEAD".equals(method());
            exchange.sendResponseHeaders(status, empty ? -1 : data.length);
            if (!empty) exchange.getResponseBody().write(data);
        }

        public void json(int status, Object value, String... headers) throws IOException {
            reply(status, "application/json", value.toString(), headers);
        }

        private static Map<String, String> decode(String raw) {
            Map<String, String> values = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return values;
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return values;
        }
    }
}
