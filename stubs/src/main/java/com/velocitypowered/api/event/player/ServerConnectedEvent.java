// Stand-in for Velocity's API.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

/**
 * Lacks Velocity's getPreviousServer.
 */
public record ServerConnectedEvent(Player getPlayer, RegisteredServer getServer) {
}
