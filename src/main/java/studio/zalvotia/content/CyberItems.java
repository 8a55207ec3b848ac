/*
 * Registers one head-slot visor item per listed colour and keeps them in a colour-keyed map.
 * register() must run first, since visorColour only finds items that register has put into the
 * map. Each visor is a single-stack equippable item that takes no damage when its wearer is hurt.
 */
package studio.zalvotia.content;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;

import studio.zalvotia.ZalvoTia;

/**
 * The city's items: one head-slot visor per colour.
 */
public final class CyberItems {

    private CyberItems() {
    }

    /**
     * Each entry becomes the item id suffix, so "cyan" yields visor_cyan.
     */
    public static final String[] VISOR_COLOURS = {"cyan", "magenta", "amber"};
    /**
     * Insertion order follows VISOR_COLOURS, so visorColour scans colours in that order.
     */
    public static final Map<String, Item> VISORS = new LinkedHashMap<>();

    public static void register() {
        for (String colour : VISOR_COLOURS) {
            Identifier itemId = ZalvoTia.id("visor_" + colour);
            ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, itemId);
            // The equipment asset uses the same identifier as the item, under the equipment asset
            // root.
            ResourceKey<EquipmentAsset> assetKey = ResourceKey.create(
                    EquipmentAssets.ROOT_ID, itemId);

            Item visor = new Item(new Item.Properties()
                    .setId(itemKey)
                    .stacksTo(1)
                    .component(DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.HEAD)
                            .setAsset(assetKey)
                            .setDamageOnHurt(false)
                            .build()));
            Registry.register(BuiltInRegistries.ITEM, itemKey, visor);
            VISORS.put(colour, visor);
        }
    }

    /** The colour of a visor item, or null if it isn't one of ours. */
    public static String visorColour(Item item) {
        // Linear scan by object identity over three entries; returns null for any other item or
        // before register() has run.
        for (Map.Entry<String, Item> e : VISORS.entrySet()) {
            if (e.getValue() == item) {
                return e.getKey();
            }
        }
        return null;
    }
}
