/*
 * Mod entry point for the common side. It registers blocks and items, then builds and registers
 * the hover bike entity type, then hands off to Services for all gameplay hooks, and logs one line
 * when done. The entity type is kept in a static field so the client initializer can attach its
 * renderer to it.
 */
package studio.zalvotia;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import studio.zalvotia.content.CyberBlocks;
import studio.zalvotia.content.CyberItems;
import studio.zalvotia.content.HoverBike;

public final class ZalvoTia implements ModInitializer {
    public static final String NS = "cyber";
    public static final String VERSION = "1.0.0+26.3";
    public static final Logger LOG = LoggerFactory.getLogger("amperecity");

    /**
     * Builds every identifier under the NS namespace, so "hover_bike" and all other paths share
     * one namespace.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NS, path);
    }

    /**
     * Null until onInitialize assigns it, so anything reading it earlier sees null.
     */
    public static EntityType<HoverBike> HOVER_BIKE;

    @Override
    public void onInitialize() {
        CyberBlocks.register();
        CyberItems.register();
        // The same key is passed to build below, so the registry entry and the type's own key
        // agree.
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, id("hover_bike"));
        // The hitbox is 1.3 blocks wide and 0.8 tall, and position updates are sent every tick.
        // noSummon keeps the type out of the summon command, and fireImmune stops fire damage.
        HOVER_BIKE = Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                EntityType.Builder.of(HoverBike::new, MobCategory.MISC)
                        .sized(1.3F, 0.8F)
                        .passengerAttachments(0.0F)
                        .clientTrackingRange(10)
                        .updateInterval(1)
                        .noSummon()
                        .fireImmune()
                        .build(key));
        // Runs after HOVER_BIKE is assigned, so services registering here see a non-null entity
        // type.
        Services.register();
        LOG.info("AMPERE CITY {} loaded (namespace {})", VERSION, NS);
    }
}
