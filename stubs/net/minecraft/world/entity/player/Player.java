/* Stand-in for Minecraft's Player: an inventory, a name and hands. */
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();
    private boolean shiftKeyDown;

    protected Player(EntityType<? extends Player> type, Level level, String name, UUID uuid) {
        super(type, level);
        this.name = name;
        this.uuid = uuid;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(ValueInput in) { }
    @Override protected void addAdditionalSaveData(ValueOutput out) { }

    public Inventory getInventory() { return inventory; }

    public ItemStack getItemInHand(InteractionHand hand) {
        // The off hand always gives an empty stack here; Minecraft returns the off-hand item.
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : ItemStack.EMPTY;
    }

    public String getScoreboardName() { return name; }
    @Override public Component getName() { return Component.literal(name); }

    public abstract boolean isCreative();
    public abstract boolean isSpectator();

    public boolean isSecondaryUseActive() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    /**
     * Fixed at standing height here; Minecraft's eye height follows pose and is lower when
     * crouching.
     */
    @Override public double getEyeY() { return getY() + 1.62; }
}
