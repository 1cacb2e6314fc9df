// Stand-in for Crafty Controller and the Minecraft servers it runs: its HTTPS start/stop API, with a TCP listener as each backend.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CraftyStandIn {
    // Each request as "<status> <action> <id>"
    public final List<String> output = new CopyOnWriteArrayList<>();
    private final String token;
    private final Map<String, Integer> backendPorts;
    private final Set<String> started = ConcurrentHashMap.newKeySet();
    private final Map<String, ServerSocket> listening = new ConcurrentHashMap<>();
    private final HttpsServer http;

    public CraftyStandIn(int port, String token, Map<String, Integer> backendPorts) throws Exception {
        this.token = token;
        this.backendPorts = backendPorts;
        // A self-signed certificate, made by keytool in a temporary keystore
        File store = new File(Files.createTempDirectory("crafty").toFile(), "keystore.p12");
        char[] password = "changeit".toCharArray();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "crafty", "-dname", "CN=127.0.0.1", "-keystore", store.getPath(), "-storepass", "changeit")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(store, password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/api/v2/servers/", this::handle);
        http.start();
    }

    // args: port, token, then crafty-server-id=backend-port for each server
    public static void main(String[] args) throws Exception {
        Map<String, Integer> backends = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=");
            backends.put(pair[0], Integer.parseInt(pair[1]));
        }
        CraftyStandIn crafty = new CraftyStandIn(Integer.parseInt(args[0]), args[1], backends);
        System.out.println("Crafty stand-in on https://127.0.0.1:" + crafty.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void close() {
        http.stop(0);
        started.forEach(this::stop);
    }

    // POST /api/v2/servers/<id>/action/<action>
    private void handle(HttpExchange exchange) throws IOException {
        // The request method is never checked, so any verb runs the action, while Crafty accepts
        // actions only by POST.
        String[] path = exchange.getRequestURI().getPath().split("/");
        String id = path.length > 4 ? path[4] : "";
        String action = path.length == 7 && path[5].equals("action") ? path[6] : "";
        int status = 200;
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (!backendPorts.containsKey(id)) {
            status = 404;
        } else if (action.equals("start_server")) {
            // A booting server answers after about 4 seconds
            if (started.add(id)) CompletableFuture.delayedExecutor(4, TimeUnit.SECONDS).execute(() -> listen(id));
        } else if (action.equals("stop_server")) {
            stop(id);
        } else {
            status = 400;
        }
        String line = status + " " + action + " " + id;
        output.add(line);
        System.out.println(line);
        // Every reply body is an empty JSON object whatever the status, while Crafty's API replies
        // carry a status field.
        byte[] bytes = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized void listen(String id) {
        if (!started.contains(id) || listening.containsKey(id)) return;
        try {
            ServerSocket socket = new ServerSocket(backendPorts.get(id), 50, InetAddress.getLoopbackAddress());
            listening.put(id, socket);
            Thread accept = new Thread(() -> {
                while (true) {
                    try (Socket client = socket.accept()) {
                        // accepted and closed, like a status ping answered
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private synchronized void stop(String id) {
        started.remove(id);
        ServerSocket socket = listening.remove(id);
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
