// Stand-in for Velocity's API.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/**
 * Unlike Velocity's, not an Audience.
 */
public interface RegisteredServer {
    ServerInfo getServerInfo();

    CompletableFuture<ServerPing> ping();

    Collection<Player> getPlayersConnected();
}
