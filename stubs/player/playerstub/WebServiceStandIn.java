// Stand-in for the app maker's web service (connection-code lookup, donation check), which cannot be had here.
package playerstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app maker's web service, for tests: HTTPS on 127.0.0.1 with the self-signed
 * certificate in stubs/web/service.p12 (the same file is the app's trust store, and stubs/web/hosts
 * maps the service's host names to 127.0.0.1). /Tools/RetrieveConnectionString?guid=CODE answers
 * "CS" and the connection string of the published player stand-in that shows CODE, or "ERROR" and a
 * text; /Bonus/ValidateSafe, the donation check, always refuses ("nope").
 */
public final class WebServiceStandIn {
    public static final File KEYSTORE = new File("stubs/web/service.p12");
    public static final File HOSTS = new File("stubs/web/hosts");
    private static final char[] PASSWORD = "standin".toCharArray();

    private final HttpsServer server;
    private final Map<String, PlayerServer> players = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();

    private WebServiceStandIn(HttpsServer server) {
        this.server = server;
        server.createContext("/Tools/RetrieveConnectionString", ex -> answer(ex, lookup(query(ex).get("guid"))));
        server.createContext("/Bonus/ValidateSafe", ex -> answer(ex, "nope"));
        server.start();
    }

    /** Listens on 127.0.0.1:port (443 for the app's https addresses). */
    public static WebServiceStandIn start(int port) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) { store.load(in, PASSWORD); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return new WebServiceStandIn(server);
    }

    /** Makes a player stand-in's connection code known, as its server does when it shows the code. */
    public void publish(PlayerServer player) {
        players.put(player.connectionCode(), player);
    }

    /** Requests as "path?query", in order. */
    public List<String> received() { return received; }

    public void stop() { server.stop(0); }

    private String lookup(String code) {
        PlayerServer player = code == null ? null : players.get(code.trim().toUpperCase());
        if (player == null) return "ERROR" + "No server has shown the connection code '" + code + "'.";
        return "CS" + player.connectionString();
    }

    private Map<String, String> query(HttpExchange ex) {
        Map<String, String> values = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private void answer(HttpExchange ex, String body) throws IOException {
        received.add(ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getRawQuery());
        System.out.println("web " + ex.getRequestURI() + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
