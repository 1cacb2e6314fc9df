// Stand-in for Velocity's API.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Optional;

/**
 * Unlike Velocity, this stub lacks Audience.
 */
public interface ProxyServer {
    CommandManager getCommandManager();

    Scheduler getScheduler();

    Optional<RegisteredServer> getServer(String name);
}
