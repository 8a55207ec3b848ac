/* Stand-in for Fabric's ServerLifecycleEvents. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    /**
     * Only the four start and stop events; Fabric also has data pack reload and save events.
     */
    public static final Event<ServerStarting> SERVER_STARTING = Event.create(all -> s -> all.forEach(l -> l.onServerStarting(s)));
    public static final Event<ServerStarted> SERVER_STARTED = Event.create(all -> s -> all.forEach(l -> l.onServerStarted(s)));
    public static final Event<ServerStopping> SERVER_STOPPING = Event.create(all -> s -> all.forEach(l -> l.onServerStopping(s)));
    public static final Event<ServerStopped> SERVER_STOPPED = Event.create(all -> s -> all.forEach(l -> l.onServerStopped(s)));

    private ServerLifecycleEvents() {}

    public interface ServerStarting { void onServerStarting(MinecraftServer server); }
    public interface ServerStarted { void onServerStarted(MinecraftServer server); }
    public interface ServerStopping { void onServerStopping(MinecraftServer server); }
    public interface ServerStopped { void onServerStopped(MinecraftServer server); }
}
