/* Stand-in for Minecraft's Items: the vanilla items the mod names, registered under minecraft ids. */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item END_CRYSTAL = register("end_crystal", new Item(new Item.Properties()));
    public static final Item TNT = register("tnt", new Item(new Item.Properties()));
    public static final Item GLASS = block("glass", Blocks.GLASS);
    public static final Item LEVER = block("lever", Blocks.LEVER);
    public static final Item STONE_BUTTON = block("stone_button", Blocks.STONE_BUTTON);
    public static final Item IRON_DOOR = block("iron_door", Blocks.IRON_DOOR);
    public static final Item REDSTONE_LAMP = block("redstone_lamp", Blocks.REDSTONE_LAMP);
    public static final Item REDSTONE_TORCH = block("redstone_torch", Blocks.REDSTONE_TORCH);
    public static final Item REPEATER = block("repeater", Blocks.REPEATER);
    public static final Item POLISHED_BLACKSTONE_PRESSURE_PLATE = block("polished_blackstone_pressure_plate", Blocks.POLISHED_BLACKSTONE_PRESSURE_PLATE);
    /**
     * All items here stack to the stub default of 64, but in Minecraft water buckets and flint and
     * steel stack to one and ender pearls to sixteen.
     */
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(new Item.Properties()));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new FlintAndSteelItem(new Item.Properties()));
    public static final Item FIRE_CHARGE = register("fire_charge", new FireChargeItem(new Item.Properties()));
    public static final Item ENDER_PEARL = register("ender_pearl", new EnderpearlItem(new Item.Properties()));
    public static final Item PIG_SPAWN_EGG = register("pig_spawn_egg", new SpawnEggItem(new Item.Properties()));

    private Items() {}

    private static Item block(String name, Block block) {
        return register(name, new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.parse(name), item);
    }
}
