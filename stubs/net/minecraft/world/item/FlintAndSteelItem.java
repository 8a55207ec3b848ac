/* Stand-in for Minecraft's FlintAndSteelItem: a kind of item the city refuses. */
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Item.Properties properties) {
        super(properties);
    }
}
