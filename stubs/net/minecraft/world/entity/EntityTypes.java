/* Stand-in for Minecraft's EntityTypes: the vanilla entity types the mod spawns. */
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class EntityTypes {
    /**
     * Display types get only factory, category and size here; the game's builders also set their
     * tracking range and update interval.
     */
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = register("text_display",
            EntityType.Builder.of(Display.TextDisplay::new, MobCategory.MISC).sized(0, 0));
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = register("item_display",
            EntityType.Builder.of(Display.ItemDisplay::new, MobCategory.MISC).sized(0, 0));
    public static final EntityType<net.minecraft.server.level.ServerPlayer> PLAYER = register("player",
            EntityType.Builder.<net.minecraft.server.level.ServerPlayer>of((t, l) -> null, MobCategory.MISC).sized(0.6F, 1.8F));

    private EntityTypes() {}

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }
}
