// Stand-in for Velocity's API: only what CraftyAutoStart calls.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
