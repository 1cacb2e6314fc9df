// Stand-in for Velocity's API.
package com.velocitypowered.api.proxy.server;

/**
 * Empty here; Velocity's carries version, players and description.
 */
public final class ServerPing {
}
