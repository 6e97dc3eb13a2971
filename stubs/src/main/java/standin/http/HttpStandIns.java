// Stand-in for the outside HTTP services the plugin talks to: the editor paste API, a Discord webhook receiver and the GitHub releases API.
package standin.http;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import standin.server.Console;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HttpStandIns {

    private static final Pattern PASTE = Pattern.compile("/paste(?:/([^/]+))?/?");
    private static final Pattern RELEASE = Pattern.compile("/repos/([^/]+)/([^/]+)/releases/latest/?");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, String> pastes = new ConcurrentHashMap<>();

    private HttpStandIns(HttpServer server) {
        this.server = server;
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-http");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/paste", this::paste);
        server.createContext("/webhook", this::webhook);
        server.createContext("/repos/", this::release);
    }

    /** Listens on 127.0.0.1 at the given port (0 = any free port). */
    public static HttpStandIns start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        HttpStandIns standIns = new HttpStandIns(server);
        server.start();
        return standIns;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** POST /paste stores under a new key, POST /paste/{key} stores under that key, GET /paste/{key} returns it. */
    private void paste(HttpExchange exchange) throws IOException {
        Matcher matcher = PASTE.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches()) {
            send(exchange, 404, error("not found"));
            return;
        }
        String key = matcher.group(1);
        switch (exchange.getRequestMethod()) {
            case "POST" -> {
                if (key == null) key = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                pastes.put(key, body(exchange));
                JsonObject result = new JsonObject();
                result.addProperty("key", key);
                send(exchange, 200, result.toString());
            }
            case "GET" -> {
                String paste = key == null ? null : pastes.get(key);
                if (paste == null) send(exchange, 404, error("paste not found"));
                else send(exchange, 200, paste);
            }
            default -> send(exchange, 405, error("method not allowed"));
        }
    }

    /** Discord webhook: prints the JSON it receives and answers 204 No Content. */
    private void webhook(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, error("method not allowed"));
            return;
        }
        Console.print("[webhook] " + body(exchange));
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    /** GET /repos/{owner}/{repo}/releases/latest: the tag set when the server started. */
    private void release(HttpExchange exchange) throws IOException {
        if (!RELEASE.matcher(exchange.getRequestURI().getPath()).matches()) {
            send(exchange, 404, error("Not Found"));
            return;
        }
        if (!exchange.getRequestMethod().equals("GET")) {
            send(exchange, 405, error("method not allowed"));
            return;
        }
        JsonObject result = new JsonObject();
        result.addProperty("tag_name", System.getProperty("standin.releaseTag", "2.1"));
        send(exchange, 200, result.toString());
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String error(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("error", message);
        return result.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
