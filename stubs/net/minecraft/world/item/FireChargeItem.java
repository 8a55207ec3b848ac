/* Stand-in for Minecraft's FireChargeItem: a kind of item the city refuses. */
package net.minecraft.world.item;

public class FireChargeItem extends Item {
    public FireChargeItem(Item.Properties properties) {
        super(properties);
    }
}
