// Stand-in for the Velocity proxy: loads one plug-in as Velocity does and lets console lines drive players and commands.
package stubs;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInProxy implements ProxyServer, CommandManager, Scheduler {
    public final List<String> output = new CopyOnWriteArrayList<>();
    public final Source console = new Source(null);
    private final Map<String, Backend> servers = new ConcurrentHashMap<>();
    private final Map<String, Source> players = new ConcurrentHashMap<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final List<Method> handlers = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4);
    private final Object plugin;

    // args: the plug-in's main class, then name=host:port for each backend server
    public StandInProxy(Path workDir, String... args) throws Exception {
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            String[] parts = arg.split("[=:]");
            servers.put(parts[0].toLowerCase(), new Backend(new ServerInfo(parts[0],
                    new InetSocketAddress(parts[1], Integer.parseInt(parts[2])))));
        }
        Class<?> main = Class.forName(args[0]);
        String id = main.getAnnotation(Plugin.class).id();
        // Only ProxyServer, Logger and the data directory are bound, so a plug-in injecting
        // Velocity's PluginContainer or EventManager fails to load here.
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(workDir.resolve("plugins").resolve(id));
        }).getInstance(main);
        // Only the main class's methods get events; Velocity also delivers to listeners a plug-in
        // registers with its EventManager.
        for (Method method : main.getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) handlers.add(method);
        }
        fire(new ProxyInitializeEvent());
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of("").toAbsolutePath(), args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("end")) {
            if (!line.isBlank()) proxy.console(line);
        }
        proxy.shutdown();
    }

    // A line typed at the console: join <player> <server>, quit <player>, or a command
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("join") && words.length == 3 && servers.containsKey(words[2].toLowerCase())) {
            connect(player(words[1]), servers.get(words[2].toLowerCase()));
        } else if (words[0].equals("quit") && words.length == 2 && players.containsKey(words[1])) {
            Source player = players.remove(words[1]);
            player.server = null;
            player.active = false;
            fire(new DisconnectEvent(player));
        } else {
            run(console, line);
        }
    }

    public void run(CommandSource source, String line) {
        String[] words = line.trim().split("\\s+");
        SimpleCommand command = commands.get(words[0].toLowerCase());
        Invocation invocation = new Invocation(source, Arrays.copyOfRange(words, 1, words.length));
        if (command != null && command.hasPermission(invocation)) {
            command.execute(invocation);
        } else {
            source.sendMessage(Component.text("Unknown command"));
        }
    }

    public Source player(String name) {
        return players.computeIfAbsent(name, Source::new);
    }

    /**
     * Only stops the task pool; Velocity fires ProxyShutdownEvent to plug-ins on shutdown.
     */
    public void shutdown() {
        pool.shutdownNow();
    }

    private void connect(Source player, Backend target) {
        if (!player.active) return;
        ServerPreConnectEvent event = new ServerPreConnectEvent(player, target);
        fire(event);
        Optional<RegisteredServer> to = event.getResult().getServer();
        if (to.isEmpty()) return;
        String name = to.get().getServerInfo().getName();
        // A connection here is just a successful ping; Velocity logs the player in to the backend.
        if (to.get().ping().exceptionally(e -> null).join() == null) {
            player.print("Unable to connect to " + name);
            return;
        }
        player.server = to.get();
        player.print("connected to " + name);
        fire(new ServerConnectedEvent(player, to.get()));
    }

    /**
     * Handlers run at once on the calling thread in getMethods order, with no PostOrder;
     * Velocity's fire returns a future and runs handlers asynchronously.
     */
    private void fire(Object event) {
        for (Method handler : handlers) {
            if (!handler.getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.invoke(plugin, event);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
    }

    public CommandManager getCommandManager() {
        return this;
    }

    public Scheduler getScheduler() {
        return this;
    }

    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase()));
    }

    public void register(CommandMeta meta, SimpleCommand command) {
        for (String alias : meta.getAliases()) commands.put(alias.toLowerCase(), command);
    }

    public TaskBuilder buildTask(Object owner, Runnable task) {
        return new TaskBuilder() {
            private long delay;
            private long repeat;

            public TaskBuilder delay(long time, TimeUnit unit) {
                delay = unit.toMillis(time);
                return this;
            }

            public TaskBuilder repeat(long time, TimeUnit unit) {
                repeat = unit.toMillis(time);
                return this;
            }

            public void schedule() {
                if (repeat > 0) {
                    pool.scheduleAtFixedRate(task, delay, repeat, TimeUnit.MILLISECONDS);
                } else {
                    pool.schedule(task, delay, TimeUnit.MILLISECONDS);
                }
            }
        };
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    // A backend server; ping is a plain TCP connect on another thread in place of the Minecraft status ping
    private class Backend implements RegisteredServer {
        private final ServerInfo info;

        Backend(ServerInfo info) {
            this.info = info;
        }

        public ServerInfo getServerInfo() {
            return info;
        }

        public CompletableFuture<ServerPing> ping() {
            return CompletableFuture.supplyAsync(() -> {
                try (Socket socket = new Socket()) {
                    socket.connect(info.getAddress(), 1000);
                    return new ServerPing();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }

        public Collection<Player> getPlayersConnected() {
            return players.values().stream().filter(p -> p.server == this).collect(Collectors.toList());
        }
    }

    // The console when it has no name, else a player
    public class Source implements Player {
        private final String name;
        private final UUID id;
        private volatile boolean active = true;
        private volatile RegisteredServer server;

        Source(String name) {
            this.name = name;
            this.id = UUID.nameUUIDFromBytes(String.valueOf(name).getBytes());
        }

        public boolean hasPermission(String permission) {
            return name == null;
        }

        public void sendMessage(Component message) {
            print(PlainTextComponentSerializer.plainText().serialize(message));
        }

        public void sendActionBar(Component message) {
            print("(action bar) " + PlainTextComponentSerializer.plainText().serialize(message));
        }

        private void print(String text) {
            String line = name == null ? text : "[" + name + "] " + text;
            output.add(line);
            System.out.println(line);
        }

        public UUID getUniqueId() {
            return id;
        }

        public boolean isActive() {
            return active;
        }

        public ConnectionRequestBuilder createConnectionRequest(RegisteredServer target) {
            // Connects synchronously on the caller's thread, unlike Velocity, where fireAndForget
            // returns at once and connects in the background.
            return () -> connect(this, (Backend) target);
        }
    }
}
