/*
 * Lets callers set which item an item display shows and the display context it is rendered with,
 * by casting the entity to this interface.
 */
package studio.zalvotia.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = Display.ItemDisplay.class, remap = false)
public interface ItemDisplayAccess {
    @Invoker("setItemStack") void zalvotia$setItemStack(ItemStack item);
    @Invoker("setItemTransform") void zalvotia$setItemTransform(ItemDisplayContext context);
}
