// Stand-in for Velocity's API.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.UUID;

public interface Player extends CommandSource {
    UUID getUniqueId();

    boolean isActive();

    ConnectionRequestBuilder createConnectionRequest(RegisteredServer server);
}
