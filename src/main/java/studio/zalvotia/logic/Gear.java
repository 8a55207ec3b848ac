/*
 * Stores a player's chosen visor colour in ProgressStore, then puts that visor on or takes it off
 * through separate calls. worn classifies the head slot as empty, one of the visor colours, or
 * "other". wear and remove both check worn and refuse to overwrite or move anything that isn't a
 * matching visor. Every outcome is reported through Fx.bar. wear prefers moving a matching visor
 * out of the main inventory over creating a new one.
 */
package studio.zalvotia.logic;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import studio.zalvotia.content.CyberItems;
import studio.zalvotia.state.ProgressStore;

/**
 * Operator gear: CHOOSE a visor colour, then WEAR it deliberately. It is cosmetic only. Choosing
 * and wearing are separate steps, and nothing on the head is replaced without the player's input.
 */
public final class Gear {

    private Gear() {}

    /** The colour name of the visor a player is wearing, "" for an empty head slot, or "other" for foreign headgear. */
    public static String worn(ServerPlayer player) {
        ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
        if (head.isEmpty()) return "";
        // visorColour gives null for items that are not visors, which the next line maps to
        // "other".
        String colour = CyberItems.visorColour(head.getItem());
        // Headgear that is not one of our visors reads as "other" so TAKE OFF refuses it.
        return colour != null ? colour : "other";
    }

    /** CHOOSE: stash the intent only. The head slot is untouched until WEAR. */
    public static void select(ServerPlayer player, int code) {
        // An out-of-range code is ignored silently: no message is shown and nothing is stored.
        if (code < 0 || code >= CyberItems.VISOR_COLOURS.length) return;
        ProgressStore.player(player.getUUID()).setGearSelected(
                CyberItems.VISOR_COLOURS[code]);
        Fx.bar(player, "Selected: " + CyberItems.VISOR_COLOURS[code].toUpperCase()
                + " visor. Nothing changes until you press WEAR.", Fx.CYAN);
    }

    /** WEAR: the explicit, deliberate act. Blocked (never replaced) while the head slot is in use. */
    public static void wear(ServerPlayer player) {
        String sel = ProgressStore.player(player.getUUID()).gearSelected();
        if (sel.isEmpty()) {
            Fx.bar(player, "Select a colour first.", Fx.AMBER);
            return;
        }
        String now = worn(player);
        // When the selected colour is already worn, nothing changes.
        if (now.equals(sel)) {
            Fx.bar(player, "You are already wearing the " + sel + " visor.", Fx.PALE);
            return;
        }
        // Covers both a visor of another colour and "other" headgear; the player must take it off
        // first.
        if (!now.isEmpty()) {
            Fx.bar(player, "Your head slot is in use. Press TAKE OFF first; nothing was replaced.", Fx.AMBER);
            return;
        }
        Item visor = CyberItems.VISORS.get(sel);
        Inventory inv = player.getInventory();
        // Slots 0 to 35 are scanned. The first stack holding the visor is copied whole into the
        // head slot and its slot cleared, so the whole stack moves together.
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(visor)) {
                player.setItemSlot(EquipmentSlot.HEAD, inv.getItem(i).copy());
                inv.setItem(i, ItemStack.EMPTY);
                // Pushes the changed slots to the player's inventory menu.
                player.inventoryMenu.broadcastChanges();
                Fx.bar(player, "Wearing the " + sel + " visor (moved from your inventory).", Fx.OK);
                return;
            }
        }
        // No matching visor was found in the inventory, so a new one-item stack is created.
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(visor));
        Fx.bar(player, "Wearing the " + sel + " visor. It is cosmetic only.", Fx.OK);
    }

    /** TAKE OFF: returns the visor to the inventory. Never destroys anything. */
    public static void remove(ServerPlayer player) {
        String now = worn(player);
        if (now.isEmpty()) {
            Fx.bar(player, "Nothing to take off.", Fx.PALE);
            return;
        }
        if (now.equals("other")) {
            Fx.bar(player, "That headgear is not an AMPERE CITY visor; take it off from your inventory screen.", Fx.PALE);
            return;
        }
        // The copy is taken before the slot is cleared, so the item survives the clear.
        var stack = player.getItemBySlot(EquipmentSlot.HEAD).copy();
        // The free-slot check runs before anything is cleared. A full inventory leaves the visor
        // on the head.
        if (player.getInventory().getFreeSlot() < 0) {
            Fx.bar(player, "Inventory full: make room first. Nothing was removed.", Fx.AMBER);
            return;
        }
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        player.getInventory().add(stack);
        player.inventoryMenu.broadcastChanges();
        Fx.bar(player, "Visor moved to your inventory.", Fx.PALE);
    }
}
