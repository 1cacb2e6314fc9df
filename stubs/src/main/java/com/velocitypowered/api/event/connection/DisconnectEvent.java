// Stand-in for Velocity's API.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

/**
 * Lacks Velocity's getLoginStatus.
 */
public record DisconnectEvent(Player getPlayer) {
}
