/*
 * Stand-in for Minecraft's Entity: a position, rotation, tags, synced data, passengers and removal,
 * kept in its level's entity list. No physics beyond what move() applies: block collision.
 */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private final Set<String> tags = new HashSet<>();
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    public boolean horizontalCollision;
    public int tickCount;
    public float yRotO;
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(ValueInput in);
    protected abstract void addAdditionalSaveData(ValueOutput out);

    protected InterpolationHandler createInterpolationHandler() { return null; }
    protected boolean isLocalClientAuthoritative() { return false; }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public boolean isPickable() { return false; }
    public boolean canBeCollidedWith(Entity other) { return false; }
    public boolean canUsePortal(boolean allowPassengers) { return true; }
    public boolean shouldBeSaved() { return removalReason == null && !isPassenger(); }
    public boolean saveAsPassenger(ValueOutput out) { return true; }

    /** A server tick of this entity: counts it and keeps the last rotation. */
    public void tick() {
        tickCount++;
        yRotO = yRot;
    }

    public EntityType<?> getType() { return type; }
    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public Component getName() { return Component.literal(type.toString()); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public double getEyeY() { return y + type.getHeight() * 0.85; }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public AABB getBoundingBox() {
        double w = type.getWidth() / 2;
        return new AABB(x - w, y, z - w, x + w, y + type.getHeight(), z + w);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    /**
     * Applies the motion one axis at a time, y then x then z; an axis whose step would take the box
     * into a block's collision shape is cut, and a cut x or z sets horizontalCollision.
     */
    public void move(MoverType type, Vec3 motion) {
        step(0, motion.y, 0);
        // A blocked step is dropped whole, with no stepping up and x always tried before z,
        // whereas Minecraft moves up to the contact and tries the larger of x and z first.
        boolean cutX = !step(motion.x, 0, 0), cutZ = !step(0, 0, motion.z);
        horizontalCollision = cutX || cutZ;
    }

    /** Moves the box by the step unless some block's collision shape would newly overlap it; false when cut. */
    private boolean step(double dx, double dy, double dz) {
        AABB from = getBoundingBox(), to = from.move(dx, dy, dz);
        for (int bx = (int) Math.floor(to.minX); bx <= (int) Math.floor(to.maxX); bx++)
            for (int by = (int) Math.floor(to.minY); by <= (int) Math.floor(to.maxY); by++)
                for (int bz = (int) Math.floor(to.minZ); bz <= (int) Math.floor(to.maxZ); bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    var shape = level.getBlockState(pos).getCollisionShape(level, pos);
                    if (shape.isEmpty()) continue;
                    AABB block = shape.bounds().move(bx, by, bz);
                    // A box already touching a block is not overlapping it, so the step is cut and
                    // a gap is left: a box at y 1.2 falling 0.5 onto a full block at y 0 stays at
                    // 1.2 rather than landing at 1.0.
                    if (block.intersects(to) && !block.intersects(from)) return false;
                }
        setPos(x + dx, y + dy, z + dz);
        return true;
    }

    /** The stand-in has no gravity: entities move only as move() and teleports say. */
    public void setNoGravity(boolean noGravity) { }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }

    public boolean isAlive() { return removalReason == null; }
    public boolean isRemoved() { return removalReason != null; }
    public void discard() { remove(RemovalReason.DISCARDED); }

    public void remove(RemovalReason reason) {
        ejectPassengers();
        // This stops riding for every reason, whereas Minecraft does so only for KILLED and
        // DISCARDED.
        stopRiding();
        // A later call overwrites the reason, whereas Minecraft keeps the first one.
        removalReason = reason;
    }

    // -- riding ------------------------------------------------------------

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) { return InteractionResult.PASS; }

    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    public LivingEntity getControllingPassenger() { return null; }

    /**
     * This puts the passenger one block above the vehicle's feet, whereas Minecraft uses the top
     * of the vehicle's box.
     */
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return position().add(0, 1, 0); }

    public boolean startRiding(Entity vehicle) {
        // There is no check that the vehicle already rides this entity, so a riding loop can form,
        // whereas Minecraft refuses it.
        if (vehicle == this || this.vehicle == vehicle || !vehicle.canAddPassenger(this)) return false;
        stopRiding();
        // The rider's position is not changed here, and only ServerLevel's tick moves riding
        // players.
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        Entity old = vehicle;
        if (old == null) return;
        vehicle = null;
        old.passengers.remove(this);
        if (this instanceof LivingEntity living) {
            Vec3 at = old.getDismountLocationForPassenger(living);
            teleportTo(at.x, at.y, at.z);
        }
    }

    public void ejectPassengers() {
        for (Entity p : new ArrayList<>(passengers)) p.stopRiding();
    }

    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, CHANGED_DIMENSION }
}
