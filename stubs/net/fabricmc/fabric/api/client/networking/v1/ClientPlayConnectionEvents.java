/* Stand-in for Fabric's ClientPlayConnectionEvents. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = Event.create(all -> (h, c) -> all.forEach(l -> l.onPlayDisconnect(h, c)));

    private ClientPlayConnectionEvents() {}

    /**
     * Fabric types handler as ClientPacketListener; here it is Object.
     */
    public interface Disconnect { void onPlayDisconnect(Object handler, Minecraft client); }
}
