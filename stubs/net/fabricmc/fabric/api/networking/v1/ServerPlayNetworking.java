/*
 * Stand-in for Fabric's ServerPlayNetworking: receivers of client payloads, and sending a payload
 * to a player's client side. Both directions pass through the registered codec.
 */
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return !player.hasDisconnected() && PayloadTypeRegistry.clientboundPlay().has(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.client.accept(PayloadTypeRegistry.clientboundPlay().roundTrip(payload));
    }

    /** A payload from player's client, handed to its receiver as the network thread does. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(ServerPlayer player, T payload) {
        T decoded = PayloadTypeRegistry.serverboundPlay().roundTrip(payload);
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler != null) handler.receive(decoded, new Context(player, player.level().getServer()));
    }

    public record Context(ServerPlayer player, MinecraftServer server) {}

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }
}
