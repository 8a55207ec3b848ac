/* Stand-in for Fabric's PayloadTypeRegistry: the codec of each payload type, per direction. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry();
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<RegistryFriendlyByteBuf, ?>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry serverboundPlay() { return SERVERBOUND; }
    public static PayloadTypeRegistry clientboundPlay() { return CLIENTBOUND; }

    /**
     * Returns nothing, whereas Fabric's register returns the type paired with its codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type, codec) != null) throw new IllegalArgumentException("Packet type " + type + " is already registered");
    }

    public boolean has(CustomPacketPayload.Type<?> type) { return codecs.containsKey(type); }

    /** The payload written with its type's codec and read back, as it crosses the wire; unregistered types throw. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T roundTrip(T payload) {
        // Fabric's registry has no such helper: here the codec writes and rereads the payload in
        // memory.
        StreamCodec<RegistryFriendlyByteBuf, T> codec = (StreamCodec<RegistryFriendlyByteBuf, T>) codecs.get(payload.type());
        if (codec == null) throw new IllegalArgumentException("Unregistered payload type " + payload.type());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        return codec.decode(buf);
    }
}
