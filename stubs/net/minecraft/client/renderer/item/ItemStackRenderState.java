/* Stand-in for Minecraft's ItemStackRenderState: the item model picked for a frame. */
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;

public class ItemStackRenderState {
    /** The model id resolved from the stack, or null. */
    public Identifier model;

    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColour) {
        if (model != null) collector.items.add(model);
    }
}
