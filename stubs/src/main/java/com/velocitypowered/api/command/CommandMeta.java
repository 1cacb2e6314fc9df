// Stand-in for Velocity's API.
package com.velocitypowered.api.command;

import java.util.ArrayList;
import java.util.List;

public record CommandMeta(List<String> getAliases) {
    public static final class Builder {
        private final List<String> aliases = new ArrayList<>();

        public Builder(String alias) {
            aliases.add(alias);
        }

        public Builder aliases(String... more) {
            aliases.addAll(List.of(more));
            return this;
        }

        /**
         * Ignores the plug-in; Velocity records it as the command's owner.
         */
        public Builder plugin(Object plugin) {
            return this;
        }

        public CommandMeta build() {
            return new CommandMeta(List.copyOf(aliases));
        }
    }
}
