/*
 * Stand-in for Fabric's ClientPlayNetworking, joined in-process to the server: what the client
 * sends reaches the connected player's server receivers, and what the server sends that player
 * reaches the client's receivers, each through its codec.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static ServerPlayer connected;

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** The server player this client plays as, or null when not connected. */
    public static void connect(ServerPlayer player) { connected = player; }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return connected != null && !connected.hasDisconnected() && PayloadTypeRegistry.serverboundPlay().has(type);
    }

    /** Sends to the server, printed as "[send NAME] payload". */
    public static void send(CustomPacketPayload payload) {
        connected.print("send", payload.toString());
        ServerPlayNetworking.receive(connected, payload);
    }

    /** A payload the server sent this client (already through its codec), handed to its receiver. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler != null) handler.receive(payload, new Context(Minecraft.getInstance()));
    }

    public record Context(Minecraft client) {}

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }
}
