/* Stand-in for Minecraft's Registry: entries kept by identifier, in registration order. */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> implements Iterable<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new java.util.IdentityHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.location(), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        // Only the id is checked; the game also rejects a value already registered, while here its
        // key moves to the new id.
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        registry.byId.put(id, value);
        registry.ids.put(value, id);
        return value;
    }

    /** The entry under id, or null. */
    public T getValue(Identifier id) { return byId.get(id); }

    public Identifier getKey(T value) { return ids.get(value); }

    @Override public java.util.Iterator<T> iterator() { return byId.values().iterator(); }
}
