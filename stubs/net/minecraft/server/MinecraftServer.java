/*
 * Stand-in for Minecraft's MinecraftServer: one overworld, a world folder, a player list, a task
 * queue and a tick counter. tick() runs the queued tasks, then the level (block and entity ticks),
 * then the server tick event. Lines the players are sent go to console.
 */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    public final Consumer<String> console;
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList players = new PlayerList();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;

    public MinecraftServer(Path worldDir, Consumer<String> console) {
        this.worldDir = worldDir;
        this.console = console;
    }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }
    public int getTickCount() { return tickCount; }
    public ServerLevel overworld() { return overworld; }
    public PlayerList getPlayerList() { return players; }
    public boolean isDedicatedServer() { return false; }
    public Commands getCommands() { return commands; }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, false); }

    /** Queues a task for the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    public void tick() {
        tickCount++;
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
        overworld.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
