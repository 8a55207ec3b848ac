/* Stand-in for Minecraft's EnderpearlItem: a kind of item the city refuses. */
package net.minecraft.world.item;

public class EnderpearlItem extends Item {
    public EnderpearlItem(Item.Properties properties) {
        super(properties);
    }
}
