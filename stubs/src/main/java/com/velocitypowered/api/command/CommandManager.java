// Stand-in for Velocity's API.
package com.velocitypowered.api.command;

public interface CommandManager {
    default CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder(alias);
    }

    /**
     * Velocity's register takes any Command, not only SimpleCommand.
     */
    void register(CommandMeta meta, SimpleCommand command);
}
