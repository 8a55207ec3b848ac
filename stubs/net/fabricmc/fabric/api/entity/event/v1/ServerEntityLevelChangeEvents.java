/* Stand-in for Fabric's ServerEntityLevelChangeEvents. */
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ServerEntityLevelChangeEvents {
    /**
     * Fabric also has AFTER_ENTITY_CHANGE_LEVEL, for entities other than players.
     */
    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_LEVEL = Event.create(all -> (p, from, to) -> all.forEach(l -> l.afterChangeLevel(p, from, to)));

    private ServerEntityLevelChangeEvents() {}

    public interface AfterPlayerChange { void afterChangeLevel(ServerPlayer player, ServerLevel origin, ServerLevel destination); }
}
