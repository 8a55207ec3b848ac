/* Stand-in for Minecraft's BucketItem: a kind of item the city refuses. */
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Item.Properties properties) {
        super(properties);
    }
}
