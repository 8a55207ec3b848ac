/* Stand-in for Minecraft's Inventory: 36 slots, the first nine the hotbar. */
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    public int selected;

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    /**
     * Counts 36 slots; Minecraft's count also includes the armour and offhand slots.
     */
    public int getContainerSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }
    public ItemStack getSelectedItem() { return items[selected]; }

    /** The first empty slot, or -1. */
    public int getFreeSlot() {
        for (int i = 0; i < items.length; i++) if (items[i].isEmpty()) return i;
        return -1;
    }

    /** Merges into stacks of the same item, then empty slots; false when some is left over. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
            ItemStack here = items[i];
            // Merges on the item alone; Minecraft also needs equal components before merging.
            if (!here.isEmpty() && here.is(stack.getItem()) && here.getCount() < here.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                here.setCount(here.getCount() + moved);
                stack.setCount(stack.getCount() - moved);
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) return false;
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            ItemStack part = stack.copy();
            part.setCount(moved);
            items[free] = part;
            stack.setCount(stack.getCount() - moved);
        }
        return true;
    }
}
