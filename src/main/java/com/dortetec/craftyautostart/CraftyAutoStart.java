/*
 * Starts Crafty-managed backend servers on demand when a player tries to join one that does not
 * answer a ping, and stops them once they have stayed empty for a set time. Config loading fills
 * the URL, token, messages and the map of managed servers. The pre-connect handler denies the
 * join, sends a start action and polls the backend every 3 seconds until it answers, then connects
 * the player. The disconnect and switch handlers start idle timers, and a scan every 10 seconds
 * sends the stop action once a timer has run out. The timers live in shared `ManagedServer`
 * objects and the waiting players in `connectingPlayers`, both touched from event and scheduler
 * threads.
 */
package com.dortetec.craftyautostart;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

@Plugin(
        id = "craftyautostart",
        name = "CraftyAutoStart",
        version = "1.0.0",
        description = "Crafty Controller Auto Start/Stop Plugin for Velocity",
        authors = {"Jordan"}
)
public class CraftyAutoStart {

    private final ProxyServer server;
    private final Logger logger;
    // Folder that holds config.yml; it is created on first load if absent.
    private final Path dataDirectory;

    // Config values
    private String craftyUrl;
    private String craftyToken;
    private boolean ignoreSSL;
    // Built by disableSSLChecksIfNeeded and read once per API call; null when ignore-ssl-errors is
    // false or the context could not be built.
    private volatile SSLSocketFactory lenientSocketFactory;
    // When true, a player already waiting on a boot is denied any further connection until the
    // wait ends.
    private boolean blockServerSwitching;
    // Message templates use & colour codes and the {server} placeholder, both handled by
    // parseColor.
    private String msgStarting;
    private String msgWaitingActionbar;
    private String msgReady;
    private String msgSwitchBlocked;

    // Helper class to store individual server data
    public static class ManagedServer {
        /**
         * Lower-cased proxy server name, used both as the map key and for lookups through the
         * proxy.
         */
        public String name;
        public String serverId;
        /**
         * Seconds a server must stay empty before it is stopped.
         */
        public int idleTimeout;
        /**
         * Epoch millis at which the server was first seen empty, or -1 when no idle timer is
         * running; volatile because event handlers and scheduler tasks both read and write it.
         */
        public volatile long lastDisconnectTime = -1L;

        public ManagedServer(String name, String serverId, int idleTimeout) {
            this.name = name;
            this.serverId = serverId;
            this.idleTimeout = idleTimeout;
        }
    }

    // Map of server names to their settings
    private final Map<String, ManagedServer> managedServers = new ConcurrentHashMap<>();
    // Players waiting on a boot; entries leave on a successful ping, a failed start action, a
    // disconnect, or when polling finds the player inactive.
    private final Set<UUID> connectingPlayers = ConcurrentHashMap.newKeySet();

    @Inject
    public CraftyAutoStart(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // loadConfig must run first because disableSSLChecksIfNeeded reads ignoreSSL.
        loadConfig();
        disableSSLChecksIfNeeded();

        // Register plugin command: /craftyautostart reload
        CommandManager commandManager = server.getCommandManager();
        CommandMeta commandMeta = commandManager.metaBuilder("craftyautostart")
                .aliases("cas")
                .plugin(this)
                .build();
        // The same command answers to "cas"; only the "reload" argument does anything.
        commandManager.register(commandMeta, new ReloadCommand());

        // Run idle server scanner every 10 seconds
        server.getScheduler().buildTask(this, this::checkIdleShutdown)
                .repeat(10, TimeUnit.SECONDS)
                .schedule();

        logger.info("CraftyAutoStart loaded with multi-server support!");
    }

    private void loadConfig() {
        try {
            if (!Files.exists(dataDirectory)) {
                Files.createDirectories(dataDirectory);
            }

            File configFile = dataDirectory.resolve("config.yml").toFile();
            if (!configFile.exists()) {
                // A config.yml bundled in the jar is preferred as the default; the hand-written
                // layout is used only when the jar has none.
                try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                    if (in != null) {
                        Files.copy(in, configFile.toPath());
                    } else {
                        // If resource doesn't exist, write manual default layout
                        createDefaultConfig(configFile);
                    }
                }
            }

            Yaml yaml = new Yaml();
            Map<String, Object> data;
            try (InputStream input = new FileInputStream(configFile)) {
                // An empty file loads as null, so the next line throws; that and any wrong-typed
                // value end up in the catch below.
                data = yaml.load(input);
            }

            // Read global config
            this.craftyUrl = (String) data.getOrDefault("crafty-url", "https://127.0.0.1:8443");
            this.craftyToken = (String) data.getOrDefault("crafty-token", "YOUR_API_TOKEN_HERE");
            // A non-boolean value here throws ClassCastException, which skips everything after it,
            // including the server list.
            this.ignoreSSL = (Boolean) data.getOrDefault("ignore-ssl-errors", true);
            this.blockServerSwitching = (Boolean) data.getOrDefault("block-server-switching-while-waiting", true);

            // Read custom messages
            this.msgStarting = (String) data.getOrDefault("message-starting", "&eStarting {server}. Please wait...");
            this.msgWaitingActionbar = (String) data.getOrDefault("message-waiting-actionbar", "&6⌛ Waiting for {server} to boot...");
            this.msgReady = (String) data.getOrDefault("message-ready", "&a{server} ready! Connecting you now...");
            this.msgSwitchBlocked = (String) data.getOrDefault("message-switch-blocked", "&cYou are already waiting for a server to wake up!");

            // Read server list
            managedServers.clear();
            // The map is cleared only after the global values are read, so a reload that fails
            // early keeps the old server list.
            Object serversRaw = data.get("servers");
            if (serversRaw instanceof List<?>) {
                List<?> serverList = (List<?>) serversRaw;
                for (Object obj : serverList) {
                    if (obj instanceof Map<?, ?>) {
                        Map<String, Object> entry = (Map<String, Object>) obj;
                        // A missing name throws here; entries already added stay in the map and
                        // later entries are skipped.
                        String name = ((String) entry.get("name")).toLowerCase();
                        String id = (String) entry.get("id");
                        // Defaults to 300 seconds; a non-integer value throws like a missing name.
                        int timeout = (Integer) entry.getOrDefault("idle-timeout-seconds", 300);
                        managedServers.put(name, new ManagedServer(name, id, timeout));
                    }
                }
            }

        } catch (Exception e) {
            // Fields not yet assigned in this attempt keep their previous values, or stay null on
            // the very first load.
            logger.error("Failed to load config.yml for CraftyAutoStart", e);
        }
    }

    private void createDefaultConfig(File configFile) throws IOException {
        String defaultConfig = "# Crafty Controller Auto Start Configuration\n" +
                "crafty-url: \"https://127.0.0.1:8443\"\n" +
                "crafty-token: \"YOUR_API_TOKEN_HERE\"\n" +
                "ignore-ssl-errors: true\n" +
                "block-server-switching-while-waiting: true\n\n" +
                "# List of backend servers managed by Crafty\n" +
                "servers:\n" +
                "  - name: \"creative\"\n" +
                "    id: \"YOUR_CREATIVE_CRAFTY_UUID\"\n" +
                "    idle-timeout-seconds: 300\n\n" +
                "# Messages (Supports color codes & {server} placeholder)\n" +
                "message-starting: \"&eStarting {server}. Please wait...\"\n" +
                "message-waiting-actionbar: \"&6⌛ Waiting for {server} to boot...\"\n" +
                "message-ready: \"&a{server} is ready! Connecting you now...\"\n" +
                "message-switch-blocked: \"&cPlease wait until your current server startup completes!\"\n";
        // Written as UTF-8, so the non-ASCII hourglass in the action-bar message survives.
        Files.writeString(configFile.toPath(), defaultConfig);
    }

    // Helper to colorize and format placeholders
    private Component parseColor(String input, String targetServer) {
        // For example "&eStarting {server}" with "creative" becomes "&eStarting creative", and the
        // & codes then turn into colours.
        String formatted = input.replace("{server}", targetServer);
        return LegacyComponentSerializer.legacyAmpersand().deserialize(formatted);
    }

    @Subscribe
    public void onServerPreConnect(ServerPreConnectEvent event) {
        // A pre-connect with no server in its result has nothing to check.
        RegisteredServer target = event.getResult().getServer().orElse(null);
        if (target == null) return;

        String targetName = target.getServerInfo().getName().toLowerCase();
        Player player = event.getPlayer();

        // Block user from switching while already waiting on a different server boot
        if (blockServerSwitching && connectingPlayers.contains(player.getUniqueId())) {
            // Denial happens before the managed-server check, so it also blocks connections to
            // unmanaged servers.
            event.setResult(ServerPreConnectEvent.ServerResult.denied());
            player.sendMessage(parseColor(msgSwitchBlocked, targetName));
            return;
        }

        // Check if it's a managed server
        ManagedServer ms = managedServers.get(targetName);
        if (ms == null) return; // This is a standard server (e.g. Survival), let it pass normally

        // If the ping succeeds the result is left unchanged and the connection goes ahead; only a
        // failed ping denies it. join() blocks this handler until the ping settles.
        target.ping().thenAccept(ping -> {
            // Server is already active
            ms.lastDisconnectTime = -1L;
        }).exceptionally(throwable -> {
            // Server is down -> wake it up
            event.setResult(ServerPreConnectEvent.ServerResult.denied());

            // Reached only when switch blocking is off: the player is already waiting, so the join
            // is denied but no second start action or poll is sent.
            if (connectingPlayers.contains(player.getUniqueId())) return null;

            connectingPlayers.add(player.getUniqueId());
            ms.lastDisconnectTime = -1L; // no idle timer while it boots
            player.sendMessage(parseColor(msgStarting, ms.name));

            startCraftyServer(ms, player);
            // The start action runs in its own task, so polling begins without waiting for the API
            // reply.
            pollServerStatus(player, target, ms);
            return null;
        }).join(); // the result must be set before the event completes
    }

    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        // A player arriving on a managed server cancels any pending idle timer for it.
        String name = event.getServer().getServerInfo().getName().toLowerCase();
        ManagedServer ms = managedServers.get(name);
        if (ms != null) {
            ms.lastDisconnectTime = -1L;
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Removing the player here stops that player's polling loop at its next failed ping.
        connectingPlayers.remove(event.getPlayer().getUniqueId());
        checkAndMarkIdleAll();
    }

    @Subscribe
    public void onServerSwitch(ServerConnectedEvent event) {
        // Shares ServerConnectedEvent with onServerConnected, so a server just left can start its
        // idle timer.
        checkAndMarkIdleAll();
    }

    private void checkAndMarkIdleAll() {
        for (ManagedServer ms : managedServers.values()) {
            Optional<RegisteredServer> targetOpt = server.getServer(ms.name);
            if (targetOpt.isEmpty()) continue;
            RegisteredServer target = targetOpt.get();
            
            // Only servers with no players and no running timer start one, so repeated calls never
            // move an existing start time forward.
            if (target.getPlayersConnected().isEmpty() && ms.lastDisconnectTime == -1L) {
                ms.lastDisconnectTime = System.currentTimeMillis();
                logger.info("Server [{}] is empty. Idle timer started ({} seconds).", ms.name, ms.idleTimeout);
            }
        }
    }

    private void checkIdleShutdown() {
        for (ManagedServer ms : managedServers.values()) {
            // Servers with no running timer are skipped without a proxy lookup.
            if (ms.lastDisconnectTime == -1L) continue;

            Optional<RegisteredServer> targetOpt = server.getServer(ms.name);
            if (targetOpt.isEmpty()) continue;
            RegisteredServer target = targetOpt.get();

            // Someone rejoined since the timer started, so the timer is cancelled rather than left
            // to fire.
            if (!target.getPlayersConnected().isEmpty()) {
                ms.lastDisconnectTime = -1L;
                continue;
            }

            // Whole seconds, rounded down: with a 300 s timeout, 299 999 ms elapsed gives 299 and
            // waits for the next scan, so a stop lands between 300 and about 310 seconds.
            long elapsedSeconds = (System.currentTimeMillis() - ms.lastDisconnectTime) / 1000;
            if (elapsedSeconds >= ms.idleTimeout) {
                logger.info("Idle timeout reached for [{}]. Stopping server via Crafty API.", ms.name);
                stopCraftyServer(ms);
                ms.lastDisconnectTime = -1L;
            }
        }
    }

    // Each call schedules one ping 3 seconds ahead; a failed ping schedules the next call, so
    // exactly one check is pending per waiting player until the loop ends.
    private void pollServerStatus(Player player, RegisteredServer target, ManagedServer ms) {
        server.getScheduler().buildTask(this, () -> {
            target.ping().thenAccept(ping -> {
                // Connection successful!
                connectingPlayers.remove(player.getUniqueId());
                player.sendMessage(parseColor(msgReady, ms.name));
                // The player leaves connectingPlayers before this request, so the switch check in
                // onServerPreConnect lets it through.
                player.createConnectionRequest(target).fireAndForget();
            }).exceptionally(throwable -> {
                // Still down, show indicator
                if (player.isActive() && connectingPlayers.contains(player.getUniqueId())) {
                    // The action bar is refreshed on each failed ping, about every 3 seconds.
                    player.sendActionBar(parseColor(msgWaitingActionbar, ms.name));
                    pollServerStatus(player, target, ms);
                } else {
                    connectingPlayers.remove(player.getUniqueId());
                }
                return null;
            });
        }).delay(3, TimeUnit.SECONDS).schedule();
    }

    // Removing the player on failure makes the polling loop stop at its next failed ping instead
    // of waiting forever.
    private void startCraftyServer(ManagedServer ms, Player player) {
        // A failed start ends the wait
        sendCraftyAction(ms, "start_server", () -> connectingPlayers.remove(player.getUniqueId()));
    }

    private void stopCraftyServer(ManagedServer ms) {
        sendCraftyAction(ms, "stop_server", () -> {});
    }

    // Runs the HTTP call in a scheduler task so event and scan threads never wait on the network;
    // onFailure runs on any status of 400 or above and on any exception.
    private void sendCraftyAction(ManagedServer ms, String action, Runnable onFailure) {
        server.getScheduler().buildTask(this, () -> {
            HttpURLConnection conn = null;
            try {
                String endpoint = craftyUrl + "/api/v2/servers/" + ms.serverId + "/action/" + action;
                URL url = new URL(endpoint);
                conn = (HttpURLConnection) url.openConnection();
                // Read once into a local because a reload may replace the field while this task
                // runs.
                SSLSocketFactory factory = lenientSocketFactory;
                if (ignoreSSL && factory != null && conn instanceof HttpsURLConnection) {
                    HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                    httpsConn.setSSLSocketFactory(factory);
                    httpsConn.setHostnameVerifier((hostname, session) -> true);
                }
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + craftyToken);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                byte[] out = "{}".getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(out);
                }

                int responseCode = conn.getResponseCode();
                // Status codes below 400, redirects included, are logged as success.
                if (responseCode >= 400) {
                    onFailure.run();
                    InputStream es = conn.getErrorStream();
                    if (es != null) {
                        String errorResponse = new String(es.readAllBytes(), StandardCharsets.UTF_8);
                        es.close();
                        logger.error("Crafty API Error [{}] on {}: Response Code {} - {}", action, ms.name, responseCode, errorResponse);
                    } else {
                        logger.error("Crafty API Error [{}] on {}: Response Code {}", action, ms.name, responseCode);
                    }
                } else {
                    logger.info("Crafty API call [{}] for {} returned status code: {}", action, ms.name, responseCode);
                }
            } catch (Exception e) {
                // Covers malformed URLs, connection errors and a null serverId alike.
                onFailure.run();
                logger.error("Failed to execute Crafty action: " + action + " for " + ms.name, e);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).schedule();
    }

    // Returns early with the factory cleared when ignoring is off; if building the context fails,
    // the previous factory stays in place.
    private void disableSSLChecksIfNeeded() {
        if (!ignoreSSL) {
            lenientSocketFactory = null;
            return;
        }
        try {
            TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() { return null; }
                public void checkClientTrusted(X509Certificate[] certs, String authType) {}
                public void checkServerTrusted(X509Certificate[] certs, String authType) {}
            }};
            // The trust manager accepts every certificate chain; sendCraftyAction pairs the
            // resulting factory with a hostname verifier that accepts every host.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            lenientSocketFactory = sc.getSocketFactory();
        } catch (Exception e) {
            logger.error("Failed to disable SSL checks", e);
        }
    }

    // Custom Reload Command
    private class ReloadCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            String[] args = invocation.arguments();
            // Any other argument, or none, falls through to the usage message.
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                loadConfig();
                disableSSLChecksIfNeeded();
                // Passes an empty target because these messages have no {server} placeholder.
                invocation.source().sendMessage(parseColor("&aCraftyAutoStart configuration reloaded successfully!", ""));
            } else {
                invocation.source().sendMessage(parseColor("&cUsage: /craftyautostart reload", ""));
            }
        }

        @Override
        public boolean hasPermission(Invocation invocation) {
            // The same permission gates both the reload and the usage message.
            return invocation.source().hasPermission("craftyautostart.admin");
        }
    }
}
