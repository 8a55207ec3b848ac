/* Stand-in for Minecraft's ItemStack: an item, a count and the components set on it. */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public boolean is(Item other) { return getItem() == other; }
    /**
     * Uses the item's default only, ignoring a max-stack-size component set on this stack, unlike
     * Minecraft.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    public <T> T set(DataComponentType<T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) components.put(type, value);
        return old;
    }

    /** The component set on this stack, else the item's default. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return components.containsKey(type) ? (T) components.get(type) : isEmpty() ? null : item.defaultComponent(type);
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    public ItemStack copy() {
        // Copies even an empty stack as a new object; Minecraft's copy returns EMPTY for it.
        ItemStack c = new ItemStack(item, count);
        c.components.putAll(components);
        return c;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
