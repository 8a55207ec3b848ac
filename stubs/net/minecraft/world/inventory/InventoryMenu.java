/* Stand-in for Minecraft's InventoryMenu: the player's open inventory screen. */
package net.minecraft.world.inventory;

public class InventoryMenu {
    /** Sends changed slots to the client; the stand-in's client reads the inventory directly. */
    public void broadcastChanges() {
    }
}
