/* Stand-in for Fabric's ServerPlayerEvents. */
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerEvents {
    /**
     * Fabric's class also has COPY_FROM.
     */
    public static final Event<AfterRespawn> AFTER_RESPAWN = Event.create(all -> (o, n, alive) -> all.forEach(l -> l.afterRespawn(o, n, alive)));

    private ServerPlayerEvents() {}

    public interface AfterRespawn { void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive); }
}
