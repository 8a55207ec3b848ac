/*
 * Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection. Titles are printed
 * as "[title NAME] title / subtitle"; custom payloads go to the client side the host joined to it.
 */
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    /** Where payloads sent to this player arrive: the client side, else nowhere. */
    public Consumer<CustomPacketPayload> client = payload -> { };
    private Component subtitle;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSetSubtitleTextPacket sub) subtitle = sub.text();
        if (packet instanceof ClientboundSetTitleTextPacket title) {
            player.print("title", title.text().getString() + (subtitle == null ? "" : " / " + subtitle.getString()));
            subtitle = null;
        }
    }
}
