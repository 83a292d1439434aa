/*
 * Stand-in for the game server (not served anywhere): logs the app's step reports and stores
 * voice uploads. Run: java stubs/game-server/gameserver/GameServer.java [port], port 18480 as in
 * src/main/assets/config.ini.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {

    /** Query strings of the step reports received, in order. */
    public static final List<String> STEPS = new CopyOnWriteArrayList<>();
    /** Uploaded voice files by name. */
    public static final Map<String, byte[]> VOICES = new ConcurrentHashMap<>();

    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18480);
        System.out.println("game server on port " + server.getAddress().getPort());
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/index/client/progress", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            STEPS.add(query);
            System.out.println("step report: " + query);
            reply(exchange, 200, "ok");
        });
        server.createContext("/voice/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                String name = "v" + (VOICES.size() + 1) + ".aac";
                VOICES.put(name, exchange.getRequestBody().readAllBytes());
                System.out.println("voice upload: " + name);
                reply(exchange, 200, "{\"url\": \"http://127.0.0.1:" + port + "/voice/" + name
                        + "\", \"message\": \"success\"}");
                return;
            }
            byte[] voice = VOICES.get(path.substring("/voice/".length()));
            if (voice == null) {
                reply(exchange, 404, "not found");
                return;
            }
            reply(exchange, 200, voice);
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        reply(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
