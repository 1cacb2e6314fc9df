// Stand-in for Velocity's API: only what CraftyAutoStart calls.
package com.velocitypowered.api.proxy;

public interface ConnectionRequestBuilder {
    void fireAndForget();
}
