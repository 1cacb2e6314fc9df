// Stand-in for Velocity's API.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

public final class ServerPreConnectEvent {
    private final Player player;
    private ServerResult result;

    /**
     * Keeps no getOriginalServer as Velocity does, so after setResult the first target is gone.
     */
    public ServerPreConnectEvent(Player player, RegisteredServer server) {
        this.player = player;
        this.result = ServerResult.allowed(server);
    }

    public Player getPlayer() {
        return player;
    }

    public ServerResult getResult() {
        return result;
    }

    public void setResult(ServerResult result) {
        this.result = result;
    }

    public record ServerResult(Optional<RegisteredServer> getServer) {
        public static ServerResult allowed(RegisteredServer server) {
            return new ServerResult(Optional.of(server));
        }

        public static ServerResult denied() {
            return new ServerResult(Optional.empty());
        }
    }
}
