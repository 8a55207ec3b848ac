/* Stand-in for Minecraft's CommandSourceStack: who runs a command. */
package net.minecraft.commands;

import net.minecraft.server.MinecraftServer;

public record CommandSourceStack(MinecraftServer server, boolean silent) {
    public CommandSourceStack withSuppressedOutput() { return new CommandSourceStack(server, true); }
}
