/* Stand-in for Minecraft's ItemModelResolver: picks a stack's model from its ITEM_MODEL component, else the item's id. */
package net.minecraft.client.renderer.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemModelResolver {
    public void updateForNonLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Entity entity) {
        Identifier model = stack.get(DataComponents.ITEM_MODEL);
        state.model = stack.isEmpty() ? null : model != null ? model : BuiltInRegistries.ITEM.getKey(stack.getItem());
    }
}
