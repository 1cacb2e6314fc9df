// Stand-in for Velocity's API.
package com.velocitypowered.api.proxy;

public interface ConnectionRequestBuilder {
    /**
     * Velocity's builder also has connect, which reports the result.
     */
    void fireAndForget();
}
