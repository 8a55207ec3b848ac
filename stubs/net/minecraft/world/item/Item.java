/* Stand-in for Minecraft's Item: a registered kind of item with its default components. */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class Item {
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    public int getDefaultMaxStackSize() { return properties.maxStack; }

    /** The component this item kind carries by default, or null. */
    @SuppressWarnings("unchecked")
    public <T> T defaultComponent(DataComponentType<T> type) { return (T) properties.components.get(type); }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    /** The settings an item is built from. */
    public static class Properties {
        ResourceKey<Item> id;
        int maxStack = 64;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
        public Properties stacksTo(int max) { this.maxStack = max; return this; }
        public Properties useBlockDescriptionPrefix() { return this; }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
