/* Stand-in for Minecraft's ResourceKey: a registry name plus an entry's identifier. */
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier location) {
    public static <T> ResourceKey<T> create(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, Identifier id) {
        return new ResourceKey<>(registry.location(), id);
    }

    public static <T> ResourceKey<T> createRegistryKey(Identifier id) {
        return new ResourceKey<>(Identifier.parse("root"), id);
    }
}
