// Stand-in for Velocity's API.
package com.velocitypowered.api.proxy.server;

import java.net.InetSocketAddress;

public record ServerInfo(String getName, InetSocketAddress getAddress) {
}
