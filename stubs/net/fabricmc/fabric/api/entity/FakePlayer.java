/* Stand-in for Fabric's FakePlayer: a server player with no client behind it. */
package net.fabricmc.fabric.api.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, String name) {
        super(level.getServer(), level, name, UUID.nameUUIDFromBytes(name.getBytes()));
    }
}
