/*
 * Runs the CraftyAutoStart plug-in inside StandInProxy against CraftyStandIn and checks the lines
 * both record in their output lists. Each test first calls start, which gives the proxy a
 * listening lobby and a creative port nothing listens on, so creative answers only once
 * CraftyStandIn opens it after a start_server request. Tests then type console lines, wait by
 * polling or sleeping, and compare exact lines; close tears all three down afterwards.
 */
package com.dortetec.craftyautostart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.CraftyStandIn;
import stubs.StandInProxy;

// Drives the plug-in at the stand-in proxy's console, with the Crafty stand-in
class CraftyAutoStartTest {
    private static final String WAITING = "[steve] (action bar) ⌛ Waiting for creative to boot...";

    @TempDir
    Path dir;
    private ServerSocket lobby;
    private int creativePort;
    private CraftyStandIn crafty;
    private StandInProxy proxy;

    // Writes config.yml unless token is null, then loads the plug-in
    private void start(String token, int idleSeconds) throws Exception {
        // Kept open for the whole test so the proxy's TCP ping of lobby succeeds through the
        // backlog, though nothing accepts.
        lobby = new ServerSocket(0);
        // Bound and closed at once just to learn a free port, which stays closed until
        // CraftyStandIn listens on it.
        try (ServerSocket free = new ServerSocket(0)) {
            creativePort = free.getLocalPort();
        }
        crafty = new CraftyStandIn(0, "secret", Map.of("creative-id", creativePort));
        if (token != null) {
            Files.createDirectories(config().getParent());
            // ignore-ssl-errors is true because CraftyStandIn's certificate is self-signed;
            // idleSeconds becomes creative's idle timeout.
            Files.writeString(config(), "crafty-url: https://127.0.0.1:" + crafty.port() + "\ncrafty-token: " + token
                    + "\nignore-ssl-errors: true\nservers:\n  - name: creative\n    id: creative-id"
                    + "\n    idle-timeout-seconds: " + idleSeconds + "\n");
        }
        proxy = new StandInProxy(dir, CraftyAutoStart.class.getName(), "creative=127.0.0.1:" + creativePort,
                "lobby=127.0.0.1:" + lobby.getLocalPort());
    }

    private Path config() {
        return dir.resolve("plugins/craftyautostart/config.yml");
    }

    /**
     * Polls every 100 ms up to seconds * 10 times, so 15 gives about 15 s, then asserts to fail
     * naming the line.
     */
    private static void await(List<String> lines, String line, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !lines.contains(line); i++) Thread.sleep(100);
        assertTrue(lines.contains(line), line);
    }

    @AfterEach
    void close() throws IOException {
        proxy.shutdown();
        crafty.close();
        lobby.close();
    }

    @Test
    void startWritesDefaultConfigAndCommandAnswersUnderBothNames() throws Exception {
        // With a null token no config is written, so the file read next must hold the plug-in's
        // defaults.
        start(null, 0);
        String written = Files.readString(config());
        assertTrue(written.contains("crafty-url: \"https://127.0.0.1:8443\"\ncrafty-token: \"YOUR_API_TOKEN_HERE\""));
        proxy.console("craftyautostart reload");
        // The short alias with no argument must answer with the usage line, and nothing else may
        // appear.
        proxy.console("cas");
        assertEquals(List.of("CraftyAutoStart configuration reloaded successfully!", "Usage: /craftyautostart reload"),
                proxy.output);
    }

    @Test
    void wakesStoppedServerThenConnects() throws Exception {
        start("secret", 300);
        proxy.console("join steve lobby");
        proxy.console("join steve creative");
        // 15 s leaves room for CraftyStandIn's 4 s boot delay.
        await(proxy.output, "[steve] connected to creative", 15);
        List<String> out = proxy.output;
        assertEquals(List.of("[steve] connected to lobby", "[steve] Starting creative. Please wait...", WAITING),
                out.subList(0, 3));
        assertEquals("[steve] creative ready! Connecting you now...", out.get(out.size() - 2));
        // Exactly one request: creative is started once and never stopped, its idle timeout being
        // 300 s.
        assertEquals(List.of("200 start_server creative-id"), crafty.output);
    }

    @Test
    void blocksSwitchingWhileWaiting() throws Exception {
        start("secret", 300);
        proxy.console("join steve creative");
        proxy.console("join steve lobby");
        assertEquals("[steve] You are already waiting for a server to wake up!", proxy.output.get(1));
    }

    @Test
    void stopsServerLeftEmpty() throws Exception {
        start("secret", 1);
        proxy.console("join alex lobby");
        Thread.sleep(6000);
        proxy.console("join steve creative");
        await(proxy.output, "[steve] connected to creative", 15);
        proxy.console("quit steve");
        await(crafty.output, "200 stop_server creative-id", 12);
        // CraftyStandIn closed creative's listener on stop_server, so this connect is refused.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", creativePort).close());
    }

    @Test
    void reloadPutsChangedConfigInForce() throws Exception {
        start("secret", 300);
        Files.writeString(config(), Files.readString(config()).replace("creative-id", "new-id") + "message-starting: Waking {server}\n");
        proxy.console("cas reload");
        // alex is a player, whose hasPermission is always false in StandInProxy, so the test
        // expects Unknown command.
        proxy.run(proxy.player("alex"), "cas reload");
        proxy.console("join steve creative");
        // 404 shows the reload took effect, as new-id is not among CraftyStandIn's servers.
        await(crafty.output, "404 start_server new-id", 5);
        assertEquals(List.of("CraftyAutoStart configuration reloaded successfully!", "[alex] Unknown command",
                "[steve] Waking creative"), proxy.output);
    }

    @Test
    void craftyErrorsEndTheWait() throws Exception {
        start("wrong-token", 300);
        proxy.console("join steve creative");
        await(crafty.output, "401 start_server creative-id", 5);
        // SSL checks are now on, so the self-signed certificate is expected to stop the next start
        // request before it is logged.
        Files.writeString(config(), Files.readString(config()).replace("wrong-token", "secret")
                .replace("ignore-ssl-errors: true", "ignore-ssl-errors: false"));
        proxy.console("cas reload");
        proxy.console("join alex creative");
        Thread.sleep(1000);
        proxy.console("join steve lobby");
        proxy.console("join alex lobby");
        // Still only the first request, and both players could switch to lobby, so neither was
        // left waiting.
        assertEquals(List.of("401 start_server creative-id"), crafty.output);
        assertTrue(proxy.output.containsAll(List.of("[steve] connected to lobby", "[alex] connected to lobby")));
    }
}
