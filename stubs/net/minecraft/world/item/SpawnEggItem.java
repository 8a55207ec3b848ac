/* Stand-in for Minecraft's SpawnEggItem: a kind of item the city refuses. */
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Item.Properties properties) {
        super(properties);
    }
}
