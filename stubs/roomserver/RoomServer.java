// Stand-in for the call room server (the signalling server of the app's WebRTC calls): rooms of two
// over JSON on HTTPS, with its own key and self-signed certificate for localhost (roomserver.p12).
//   POST /join/<room>            -> {"result":"SUCCESS","client":"<id>","initiator":<the other is already there>}
//                                   or {"result":"FULL"}
//   POST /send/<room>/<client>   body: one JSON message, handed to the other member
//   GET  /receive/<room>/<client> -> {"result":"SUCCESS","messages":[...]} (waits up to a second)
//   POST /leave/<room>/<client>  the other member gets {"type":"bye"}
package roomserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RoomServer {
    public static final int DEFAULT_PORT = 8089;
    private static final char[] PASSWORD = "roomserver".toCharArray();
    // room -> its members' message queues, in joining order
    private static final Map<String, Map<String, BlockingQueue<String>>> rooms = new HashMap<>();
    private static HttpsServer server;
    private static ExecutorService workers;

    private RoomServer() {}

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }

    public static synchronized void start(int port) throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = keyStore()) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", RoomServer::handle);
        workers = Executors.newCachedThreadPool();
        server.setExecutor(workers);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        workers.shutdownNow();
        server = null;
        synchronized (rooms) {
            rooms.clear();
        }
    }

    private static InputStream keyStore() throws IOException {
        InputStream in = RoomServer.class.getResourceAsStream("roomserver.p12");
        return in != null ? in : new FileInputStream("stubs/roomserver/roomserver.p12");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        try {
            reply = path.length < 3 ? null : answer(path[1], path[2], path.length > 3 ? path[3] : "", body);
        } catch (InterruptedException e) {
            reply = "{\"result\":\"INTERRUPTED\"}";
        }
        byte[] out = (reply == null ? "{\"result\":\"UNKNOWN\"}" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String answer(String action, String room, String client, String body) throws InterruptedException {
        switch (action) {
            case "join":
                synchronized (rooms) {
                    Map<String, BlockingQueue<String>> members = rooms.computeIfAbsent(room, r -> new LinkedHashMap<>());
                    if (members.size() >= 2) return "{\"result\":\"FULL\"}";
                    String id = UUID.randomUUID().toString();
                    boolean initiator = !members.isEmpty();
                    members.put(id, new LinkedBlockingQueue<>());
                    return "{\"result\":\"SUCCESS\",\"client\":\"" + id + "\",\"initiator\":" + initiator + "}";
                }
            case "send":
                if (body.isBlank()) return null;
                return handOn(room, client, body.trim()) ? success("") : unknownClient();
            case "receive": {
                BlockingQueue<String> queue;
                synchronized (rooms) {
                    queue = rooms.getOrDefault(room, Map.of()).get(client);
                }
                if (queue == null) return unknownClient();
                List<String> messages = new ArrayList<>();
                String first = queue.poll(1, TimeUnit.SECONDS);
                if (first != null) messages.add(first);
                queue.drainTo(messages);
                return success(",\"messages\":[" + String.join(",", messages) + "]");
            }
            case "leave":
                synchronized (rooms) {
                    if (!handOn(room, client, "{\"type\":\"bye\"}")) return unknownClient();
                    Map<String, BlockingQueue<String>> members = rooms.get(room);
                    members.remove(client);
                    if (members.isEmpty()) rooms.remove(room);
                    return success("");
                }
            default:
                return null;
        }
    }

    // Queues the message for every other member of the room; false when the sender is not in it.
    private static boolean handOn(String room, String sender, String message) {
        synchronized (rooms) {
            Map<String, BlockingQueue<String>> members = rooms.get(room);
            if (members == null || !members.containsKey(sender)) return false;
            members.forEach((id, queue) -> {
                if (!id.equals(sender)) queue.add(message);
            });
            return true;
        }
    }

    private static String success(String more) {
        return "{\"result\":\"SUCCESS\"" + more + "}";
    }

    private static String unknownClient() {
        return "{\"result\":\"UNKNOWN_CLIENT\"}";
    }
}
