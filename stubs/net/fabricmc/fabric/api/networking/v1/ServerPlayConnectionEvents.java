/* Stand-in for Fabric's ServerPlayConnectionEvents. */
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Fabric's class also has an INIT event.
 */
public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = Event.create(all -> (h, sender, s) -> all.forEach(l -> l.onPlayReady(h, sender, s)));
    public static final Event<Disconnect> DISCONNECT = Event.create(all -> (h, s) -> all.forEach(l -> l.onPlayDisconnect(h, s)));

    private ServerPlayConnectionEvents() {}

    public interface Join { void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server); }
    public interface Disconnect { void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server); }
}
