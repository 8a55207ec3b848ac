/* Stand-in for Minecraft's EntityRendererProvider: builds a renderer from the renderer context. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are built with. */
    class Context {
        private final ItemModelResolver itemModelResolver = new ItemModelResolver();

        public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
    }
}
