/* Stand-in for Minecraft's Commands: runs the one command the mod issues, "weather rain|clear". */
package net.minecraft.commands;

public class Commands {
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String c = command.startsWith("/") ? command.substring(1) : command;
        switch (c) {
            case "weather rain" -> source.server().overworld().setRaining(true);
            case "weather clear" -> source.server().overworld().setRaining(false);
            default -> source.server().console.accept("Unknown command: " + c);
        }
    }
}
