/*
 * Renders the hover bike entity by drawing an item model rather than an entity model. Each frame,
 * extractRenderState copies the interpolated yaw and a bob offset into a State. It also resolves
 * the item model chosen by the bike's variant, colour and practice flag. submit then translates,
 * rotates and scales the pose and draws that item with block light raised to a floor value.
 */
package studio.zalvotia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.content.HoverBike;

/**
 * Draws the Hover Bike entity from its item model, held in an ItemStackRenderState; the transform
 * includes a small bob so the bike reads as hovering.
 */
public final class HoverBikeRenderer
        extends EntityRenderer<HoverBike, HoverBikeRenderer.State> {
    /**
     * Per-frame snapshot filled in extractRenderState and consumed in submit; bike holds the
     * resolved item model.
     */
    public static final class State extends EntityRenderState {
        public final ItemStackRenderState bike = new ItemStackRenderState();
        public float yaw;
        public float bob;
    }

    private final ItemModelResolver resolver;

    // uniform scale applied to the item model
    private static final float SCALE = 1.15F;
    // vertical offset of the model; it sits on the floor
    private static final float LIFT = 0F;
    // the model is lit with at least this much block light
    private static final int MIN_BLOCK_LIGHT = 10;

    public HoverBikeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.resolver = context.getItemModelResolver();
        this.shadowRadius = 0.9F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(HoverBike bike, State state, float partialTicks) {
        super.extractRenderState(bike, state, partialTicks);
        // rotLerp interpolates the short way round, so a turn from 350 to 10 degrees passes
        // through 0 rather than 180.
        state.yaw = Mth.rotLerp(partialTicks, bike.yRotO, bike.getYRot());
        var prefs = ClientState.objectOf("prefs");
        // With reducedMotion on, the bob is zero. Otherwise it swings up to 0.035 blocks either
        // way with a period of about 52 ticks (2π / 0.12), using partialTicks for smooth motion
        // between ticks.
        state.bob = ClientState.boolOf(prefs, "reducedMotion", false)
                ? 0F
                : (float) Math.sin((bike.tickCount + partialTicks) * 0.12) * 0.035F;
        // Paper is only a carrier stack. Its ITEM_MODEL component is replaced so the resolver
        // looks up the model id built by HoverBike.model under the mod namespace.
        var stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.ITEM_MODEL, ZalvoTia.id(
                HoverBike.model(bike.variant(), bike.colour(), bike.practice())));
        resolver.updateForNonLiving(state.bike, stack, ItemDisplayContext.NONE, bike);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        pose.translate(0F, LIFT + state.bob, 0F);
        // Yaw y becomes a rotation of 180 - y degrees about the vertical axis: yaw 0 gives a half
        // turn, and yaw 90 gives 90 degrees.
        pose.rotate(Axis.YP, (float) Math.toRadians(180F - state.yaw));
        pose.scale(SCALE, SCALE, SCALE);
        // Packed light keeps block light in bits 4-7 and sky light in bits 20-23. Example: block 3
        // and sky 15 are repacked as block 10 and sky 15, while block 14 stays 14.
        int light = state.lightCoords;
        int skyLight = light >> 20 & 0xF;
        int blockLight = Math.max(light >> 4 & 0xF, MIN_BLOCK_LIGHT);
        state.bike.submit(pose, collector, blockLight << 4 | skyLight << 20,
                OverlayTexture.NO_OVERLAY, state.outlineColor);
        // The pose is popped before super.submit, so the base renderer's own output is not moved,
        // turned or scaled by the bike transform.
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }
}
