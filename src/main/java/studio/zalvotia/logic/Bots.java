/*
 * Creates a full-bright item display that shows the robot model at 1.4 scale, tags it with the
 * given label and cyber_transient, and adds it to the level. The display properties are set
 * through the accessor interfaces before the entity is added.
 */
package studio.zalvotia.logic;

import com.mojang.math.Transformation;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.mixin.DisplayAccess;
import studio.zalvotia.mixin.ItemDisplayAccess;

/** Spawns cosmetic robots: an item-display model. */
final class Bots {

	private Bots() {
	}

	static Display.ItemDisplay robot(ServerLevel level, Vec3 at, float yaw, String label) {
		Display.ItemDisplay robot = EntityTypes.ITEM_DISPLAY.create(level, EntitySpawnReason.COMMAND);
		// Nothing is added to the level when creation fails.
		if (robot == null) return null;
		robot.addTag(label);
		robot.addTag("cyber_transient");
		ItemStack item = new ItemStack(Items.PAPER);
		// Paper only carries the item; the model component points it at the robot model.
		item.set(DataComponents.ITEM_MODEL, ZalvoTia.id("robot"));
		((ItemDisplayAccess) robot).zalvotia$setItemStack(item);
		((ItemDisplayAccess) robot).zalvotia$setItemTransform(ItemDisplayContext.FIXED);
		((DisplayAccess) robot).zalvotia$setPosRotInterpolation(2);
		((DisplayAccess) robot).zalvotia$setBrightness(Brightness.FULL_BRIGHT);
		((DisplayAccess) robot).zalvotia$setTransformation(new Transformation(
				null, null, new Vector3f(1.4f, 1.4f, 1.4f), null));
		// Placed 0.7 above the given point and turned to yaw, with no pitch.
		robot.snapTo(at.x, at.y + 0.7, at.z, yaw, 0);
		level.addFreshEntity(robot);
		return robot;
	}

}
