/*
 * Stand-in for Minecraft's Display entities. In the game, Mixin makes Display, TextDisplay and
 * ItemDisplay implement the mod's accessor interfaces; here the stand-in implements them itself
 * and keeps every value set through them.
 */
package net.minecraft.world.entity;

import com.mojang.math.Transformation;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Brightness;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import studio.zalvotia.mixin.DisplayAccess;
import studio.zalvotia.mixin.ItemDisplayAccess;
import studio.zalvotia.mixin.TextDisplayAccess;

public abstract class Display extends Entity implements DisplayAccess {
    private BillboardConstraints billboard = BillboardConstraints.FIXED;
    private Brightness brightness;
    /**
     * This starts null, whereas Minecraft's displays start with the identity transformation.
     */
    private Transformation transformation;
    private float viewRange = 1, shadowRadius;
    private int posRotInterpolation, transformInterpolation;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    /**
     * These save and load nothing, whereas Minecraft's Display stores its transformation,
     * billboard, brightness and its other display values.
     */
    @Override protected void readAdditionalSaveData(ValueInput in) { }
    @Override protected void addAdditionalSaveData(ValueOutput out) { }

    @Override public void zalvotia$setBillboard(BillboardConstraints billboard) { this.billboard = billboard; }
    @Override public void zalvotia$setBrightness(Brightness brightness) { this.brightness = brightness; }
    @Override public void zalvotia$setTransformation(Transformation transformation) { this.transformation = transformation; }
    @Override public void zalvotia$setViewRange(float viewRange) { this.viewRange = viewRange; }
    @Override public void zalvotia$setPosRotInterpolation(int ticks) { this.posRotInterpolation = ticks; }
    @Override public void zalvotia$setTransformInterpolation(int ticks) { this.transformInterpolation = ticks; }
    @Override public void zalvotia$setShadowRadius(float radius) { this.shadowRadius = radius; }

    public enum BillboardConstraints { FIXED, VERTICAL, HORIZONTAL, CENTER }

    /** A floating text. */
    public static class TextDisplay extends Display implements TextDisplayAccess {
        private Component text = Component.literal("");
        /**
         * backgroundColor starts at 0, whereas Minecraft's text display defaults to a translucent
         * black (0x40000000).
         */
        private int lineWidth = 200, backgroundColor;
        private byte flags, textOpacity = -1;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override public void zalvotia$setText(Component text) { this.text = text; }
        @Override public void zalvotia$setLineWidth(int width) { this.lineWidth = width; }
        @Override public void zalvotia$setBackgroundColor(int color) { this.backgroundColor = color; }
        @Override public void zalvotia$setFlags(byte flags) { this.flags = flags; }
        @Override public void zalvotia$setTextOpacity(byte opacity) { this.textOpacity = opacity; }

        public Component getText() { return text; }
    }

    /** A floating item model. */
    public static class ItemDisplay extends Display implements ItemDisplayAccess {
        private ItemStack item = ItemStack.EMPTY;
        private ItemDisplayContext context = ItemDisplayContext.NONE;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override public void zalvotia$setItemStack(ItemStack item) { this.item = item; }
        @Override public void zalvotia$setItemTransform(ItemDisplayContext context) { this.context = context; }

        public ItemStack getItemStack() { return item; }
    }
}
