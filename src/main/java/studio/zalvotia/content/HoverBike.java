/*
 * Runs a rideable hover bike entity entirely on the server. Each tick it reads the driver's last
 * client input, advances speed through the active Profile, turns the bike, and then moves it. It
 * checks the lane block under the bike and one stretch ahead so the bike chases the lane height
 * and stops at lane edges. Speed, practice flag, livery and variant travel to clients as synced
 * data, and clients only interpolate. The shared static hooks object lets outside code veto
 * tracking or boarding and observe movement, lane ends and removal. setup should run before anyone
 * rides, because it sets the owner and the first fallback dismount spot.
 */
package studio.zalvotia.content;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import studio.zalvotia.world.City;

/** Hover bike that rides only on lane blocks. */
public final class HoverBike extends Entity {

    /** Hover height above the lane top face. */
    public static final double HOVER = 0.45;
    /**
     * Written on every server tick, as a float copy of the double speed field, so clients can show
     * it through syncedSpeed.
     */
    private static final EntityDataAccessor<Float> SPEED =
            SynchedEntityData.defineId(HoverBike.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> PRACTICE =
            SynchedEntityData.defineId(HoverBike.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> COLOUR =
            SynchedEntityData.defineId(HoverBike.class, EntityDataSerializers.INT);

    /** Livery palette; index 0 is the base model. */
    public static final String[] COLOURS = {"magenta", "cyan", "green", "white", "red", "gold"};
    /** Index of the gold livery, the last one. */
    public static final int GOLD = COLOURS.length - 1;

    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(HoverBike.class, EntityDataSerializers.INT);
    /** Class variants, indexed like {@link #PROFILES}. */
    public static final String[] VARIANTS = {"standard", "spark", "hauler"};
    /**
     * These indices follow the order of VARIANTS, FEEL and PROFILES, so the four arrays must stay
     * aligned.
     */
    public static final int STANDARD = 0;
    public static final int SPARK = 1;
    public static final int HAULER = 2;
    /** Handling description per variant. */
    public static final String[] FEEL = {
            "all-round",
            "quick off the line, tight corners, lower top speed",
            "slow to start, wide turns, fastest on long straights"};

    /**
     * Handling tuning. {@code top} is the cruise cap, {@code gain} the throttle ramp per tick,
     * {@code brake} the active braking rate, {@code coast} the per-tick friction multiplier,
     * {@code turnBase}/{@code turnFloor} the yaw-rate ramp
     * (turn = base * min(1, floor + |speed| * 1.8) deg/tick), {@code bump} the wall-scrub speed
     * multiplier.
     */
    public record Profile(double top, double gain, double brake, double coast,
                          double turnBase, double turnFloor, double bump) {
        /** One tick of speed integration. */
        public double step(double speed, boolean forward, boolean backward, double top) {
            // Standard profile traces: forward at 0.5 gives min(0.55, 0.52) = 0.52. Backward at
            // 0.3 brakes to 0.25. Backward at 0.01 gives max(-0.12, 0.0) = 0.0, then reverse
            // creeps by 0.01 per tick down to -0.12. With no input, 0.5 coasts to 0.4825.
            double s = forward ? Math.min(top, speed + gain)
                    : backward ? (speed > 0.02 ? speed - brake : Math.max(-0.12, speed - 0.01))
                    : speed * coast;
            // Snaps tiny residues to exactly zero, for example 0.003 becomes 0.0, so coasting ends
            // instead of decaying forever.
            return Math.abs(s) < 0.004 ? 0.0 : s;
        }
        /** Degrees per tick the bike may turn at the given speed. */
        public float turnRate(double speed) {
            // Standard at speed 0.1 gives 7.0 * min(1, 0.45 + 0.18) = 4.41 degrees per tick. From
            // about 0.31 upward it reaches the full 7.0. Reversing uses the absolute speed.
            return (float) (turnBase * Math.min(1.0, turnFloor + Math.abs(speed) * 1.8));
        }
    }
    /** Handling profiles, one per variant; practice bikes use profile 0. */
    public static final Profile[] PROFILES = {
        // standard
        new Profile(0.55, 0.02,  0.05, 0.965, 7.0, 0.45, 0.30),
        // spark
        new Profile(0.50, 0.03,  0.06, 0.955, 8.5, 0.60, 0.30),
        // hauler
        new Profile(0.60, 0.013, 0.04, 0.975, 5.5, 0.40, 0.50)
    };

    /**
     * A null owner lets any player board, as canAddPassenger shows. The owner is held only in
     * memory, since nothing is saved.
     */
    private UUID owner;
    public boolean practice() { return entityData.get(PRACTICE); }
    /** Livery index into {@link #COLOURS}. */
    public int colour() { int c = entityData.get(COLOUR); return c >= 0 && c < COLOURS.length ? c : 0; }
    public void setColour(int c) { entityData.set(COLOUR, c >= 0 && c < COLOURS.length ? c : 0); }
    public static String label(int c) { return COLOURS[c >= 0 && c < COLOURS.length ? c : 0].toUpperCase(Locale.ROOT); }
    /** Baked-model path for a livery of the standard variant. */
    public static String model(int c, boolean practice) { return model(STANDARD, c, practice); }
    /**
     * Baked-model path for a class + livery: "hover_bike[_<variant>][_<colour>]", or
     * "hover_bike_practice" for practice bikes.
     */
    public static String model(int v, int c, boolean practice) {
        // Practice bikes ignore both variant and livery.
        if (practice) return "hover_bike_practice";
        String base = v == SPARK || v == HAULER ? "hover_bike_" + VARIANTS[v] : "hover_bike";
        // For example, model(SPARK, 1, false) gives "hover_bike_spark_cyan". Colour 0, or any
        // out-of-range colour, adds no suffix.
        return c > 0 && c < COLOURS.length ? base + "_" + COLOURS[c] : base;
    }
    /** Class variant index into {@link #VARIANTS}. */
    public int variant() { int v = entityData.get(VARIANT); return v >= 0 && v < VARIANTS.length ? v : 0; }
    public void setVariant(int v) { entityData.set(VARIANT, v >= 0 && v < VARIANTS.length ? v : 0); }
    public static String variantLabel(int v) { return VARIANTS[v >= 0 && v < VARIANTS.length ? v : 0].toUpperCase(Locale.ROOT); }

    /** The handling profile for this bike right now. */
    public Profile profile() { return PROFILES[practice() ? STANDARD : variant()]; }

    public void setPractice(boolean practice) { entityData.set(PRACTICE, practice); }

    /** Speed as synced to clients. */
    public float syncedSpeed() { return entityData.get(SPEED); }

    /**
     * Server-side speed in blocks per tick. Negative values mean reversing.
     */
    public double speed() { return speed; }
    private double speed;
    /** Last lane-verified position, used as a dismount fallback. */
    private Vec3 lastSafe;

    /**
     * Static and shared by every bike in every level. NONE allows everything and observes nothing.
     */
    public static BikeHooks hooks = BikeHooks.NONE;

    public interface BikeHooks {
        BikeHooks NONE = new BikeHooks() { };

        /** False removes the bike (and ejects its rider) on the next tick. */
        default boolean isTracked(HoverBike bike) { return true; }
        /** Each driven tick: old and new position and horizontal speed in blocks per second. */
        default void onMoved(HoverBike bike, ServerPlayer driver,
                Vec3 from, Vec3 to, double speed) { }
        /** The driver tried to leave the lane. */
        default void onLaneEnd(HoverBike bike, ServerPlayer driver) { }
        /** The bike is being removed from the world. */
        default void onRemoved(HoverBike bike) { }
        /** Server-side check whether the player may board now. */
        default boolean mayMount(HoverBike bike, Player player) { return true; }
    }

    public HoverBike(EntityType<? extends HoverBike> type, Level level) {
        super(type, level);
        setNoGravity(true); // we hover by tracking the ground ourselves
    }

    /**
     * Seeds lastSafe with the spawn position, so dismounting has a fallback before the first
     * lane-verified move.
     */
    public void setup(UUID owner, boolean practice) {
        this.owner = owner;
        entityData.set(PRACTICE, practice);
        lastSafe = position();
    }

    public UUID owner() { return owner; }

    /** Stops the bike at once, synced speed included. */
    public void stopNow() {
        // Clears both values so the server integration and the clients' view stop on the same
        // tick.
        speed = 0;
        entityData.set(SPEED, 0f);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(SPEED, 0f);
        b.define(PRACTICE, false);
        b.define(COLOUR, 0);
        b.define(VARIANT, 0);
    }

    /**
     * Nothing is read or written here; with shouldBeSaved false, a bike never reaches chunk
     * storage.
     */
    @Override protected void readAdditionalSaveData(ValueInput in) { }

    @Override protected void addAdditionalSaveData(ValueOutput out) { }

    @Override protected InterpolationHandler createInterpolationHandler() {
        // Clients never simulate and only ease toward the positions the server sends.
        return LinearInterpolationHandler.create(this, 2);
    }

    // The server drives the bike; clients only render it.
    @Override protected boolean isLocalClientAuthoritative() { return false; }

    /**
     * Always returns false, so no damage source can hurt or break a bike.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource src, float amount) { return false; }

    @Override public boolean isPickable() { return !isRemoved(); }
    /**
     * Other entities do not collide with the bike, but isPickable keeps it clickable for boarding.
     */
    @Override public boolean canBeCollidedWith(Entity other) { return false; }
    @Override public boolean canUsePortal(boolean portal) { return false; }
    /** Bikes are never persisted with the chunk. */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean saveAsPassenger(ValueOutput out) { return false; }
    /** Only a player can drive. */
    @Override public LivingEntity getControllingPassenger() {
        // Any non-player passenger yields null, and tick then treats the bike as driverless.
        return getFirstPassenger() instanceof Player p ? p : null;
    }
    @Override protected boolean canAddPassenger(Entity e) {
        // One empty seat; an owned bike only takes its owner.
        return e instanceof Player p
            && getPassengers().isEmpty()
            && (owner == null || owner.equals(p.getUUID()));
    }
    @Override public InteractionResult interact(Player player, InteractionHand hand, Vec3 loc) {
        // Sneak-clicks and off-hand clicks pass through. The client returns SUCCESS after
        // canAddPassenger without asking hooks, so a server veto only shows as the rider not
        // mounting.
        if (hand != InteractionHand.MAIN_HAND || player.isSecondaryUseActive()) return InteractionResult.PASS;
        if (!canAddPassenger(player)) return InteractionResult.PASS;   // occupied / owned by another player
        if (!level().isClientSide()) {
            // Hooks are consulted only on the server. FAIL stops the interaction without mounting.
            if (!hooks.mayMount(this, player)) return InteractionResult.FAIL;
            player.startRiding(this);
        }
        return InteractionResult.SUCCESS;
    }

    // Dismount to either side of the bike, falling back to the last safe lane position.
    @Override public Vec3 getDismountLocationForPassenger(LivingEntity rider) {
        double yaw = Math.toRadians(getYRot());
        // Perpendicular to the travel direction (-sin, 0, cos). Candidates are tried on side +1 at
        // 1.3 then 2.0 blocks, then on side -1 the same way.
        Vec3 side = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        for (double s : new double[]{1, -1}) {
            for (double out : new double[]{1.3, 2.0}) {
                Vec3 c = position().add(side.scale(s * out));
                // Starts at the lane top just under the bike, because the bike rides HOVER above
                // it.
                BlockPos col = BlockPos.containing(c.x, getY() - HOVER + 0.01, c.z);
                // Tries that block first, then the one below it, so a kerb one block lower still
                // counts as a landing spot.
                for (int i = 0; i >= -1; i--) {
                    BlockPos floor = col.above(i);
                    double h = level().getBlockFloorHeight(floor);
                    if (DismountHelper.isBlockFloorValid(h)) {
                        Vec3 at = new Vec3(c.x, floor.getY() + h, c.z);
                        if (DismountHelper.canDismountTo(level(), at, rider, Pose.STANDING)) {
                            // Getting off a hovering bike must not cause fall damage.
                            rider.resetFallDistance();
                            return at;
                        }
                    }
                }
            }
        }
        rider.resetFallDistance();
        // lastSafe sits 0.2 above a lane-verified position. Without one, the rider is placed 0.6
        // above the bike.
        return lastSafe != null ? lastSafe : position().add(0, 0.6, 0);
    }

    /** Blocks a bike may ride on. */
    public static boolean isLane(BlockState state) {
        // A block is a lane if it is any of these four registered blocks. Other solid blocks stop
        // the bike.
        return state.is(CyberBlocks.get(BlockSpec.ASPHALT))
            || state.is(CyberBlocks.get(BlockSpec.ASPHALT_LANE))
            || state.is(CyberBlocks.get(BlockSpec.BIKE_PAD))
            || state.is(CyberBlocks.get(BlockSpec.CHECKPOINT_MARK));
    }

    /** Top surface Y of the lane block under (x,z) near y, or NaN if there is none. */
    private double laneTop(double x, double y, double z) {
        // Starting 0.6 above the expected lane top catches a one-block step up. Bike y 65.45 gives
        // column y 65: air at 65, then a lane at 64 returns 65.0. Four blocks are scanned, 65 down
        // to 62.
        BlockPos col = BlockPos.containing(x, y - HOVER + 0.6, z);
        for (int i = 0; i <= 3; i++) { // the first solid block within a few blocks down decides
            BlockPos check = col.below(i);
            BlockState bs = level().getBlockState(check);
            if (bs.isAir() || bs.getCollisionShape(level(), check).isEmpty()) continue;
            // The first block with collision decides. A solid non-lane block returns NaN even if a
            // lane lies below it.
            return isLane(bs) ? check.getY() + 1.0 : Double.NaN;
        }
        return Double.NaN;
    }

    @Override public void tick() {
        super.tick();
        // The server drives; clients only render the synced state.
        if (level().isClientSide()) return;
        // Tracking is checked before anything else. discard goes through remove, so onRemoved
        // fires on this same tick.
        if (!hooks.isTracked(this)) {
            ejectPassengers();
            discard();
            return;
        }
        // Counts down every server tick, ridden or not.
        if (laneWarnCooldown > 0) laneWarnCooldown--;

        if (getControllingPassenger() instanceof ServerPlayer rider) {
            Input lastClientInput = rider.getLastClientInput();
            float steer = 0;
            // Left wins over right when both are held. A negative steer lowers the yaw.
            if (lastClientInput.left()) steer = -1;
            else if (lastClientInput.right()) steer = 1;
            else {
                // Without strafe input, steer toward where the rider is looking.
                float err = Mth.wrapDegrees(rider.getYRot() - getYRot());
                // Six-degree dead zone, full lock at 25 degrees. For example, 12.5 degrees of
                // error gives steer 0.5.
                if (Math.abs(err) > 6) steer = Mth.clamp(err / 25f, -1, 1);
            }
            Profile profile = profile();
            speed = profile.step(speed, lastClientInput.forward(), lastClientInput.backward(),
                    practice() ? 0.42 : profile.top());
            float turn = profile.turnRate(speed);
            setYRot(getYRot() + steer * turn);

            double yaw = Math.toRadians(getYRot());
            Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            // Where the bike would be after one tick at the new speed.
            Vec3 intended = position().add(forward.scale(speed));

            // Look one stretch ahead so the bike follows the lane height before it gets there.
            Vec3 ahead = position().add(forward.scale(speed + Math.signum(speed) * 0.9));
            double laneAheadY = laneTop(ahead.x, getY(), ahead.z);
            double tileY = laneTop(getX(), getY(), getZ());
            // Practice bikes also treat the edge of the practice area as a lane end.
            if (practice() && !City.inPracticeArea(ahead.x, ahead.z)) laneAheadY = Double.NaN;
            // Only a moving bike is stopped. Zeroing intended cancels the horizontal move, but the
            // height chase below still runs.
            if (speed != 0 && Double.isNaN(laneAheadY)) {
                // Stop at the lane edge; report it at most once every 40 ticks.
                speed = 0;
                if (laneWarnCooldown == 0) { hooks.onLaneEnd(this, rider); laneWarnCooldown = 40; }
                intended = position();
            }
            // Takes the higher of the lane underneath and the lane ahead, so the bike climbs
            // before a step and stays up until past it. With no lane underneath, it holds its
            // current height.
            double targetY = !Double.isNaN(tileY)
                ? Math.max(tileY, Double.isNaN(laneAheadY) ? tileY : laneAheadY) + HOVER
                : getY();
            // Rises at most 0.6 and drops at most 0.3 per tick. A one-block step up therefore
            // takes two ticks: 0.6, then 0.4.
            double moveY = Mth.clamp(targetY - getY(), -0.3, 0.6);
            Vec3 chasePos = new Vec3(intended.x - getX(), moveY, intended.z - getZ());
            Vec3 prev = position();
            // move applies block collision, and a blocked horizontal path sets
            // horizontalCollision.
            move(MoverType.SELF, chasePos);
            // Standard and spark bikes keep 30% of their speed after a wall hit, haulers 50%.
            if (horizontalCollision) speed *= profile.bump(); // scrub speed on a bump
            // Updated only while a lane lies under the position actually reached, so the dismount
            // fallback always points at a lane.
            if (!Double.isNaN(laneTop(getX(), getY(), getZ()))) lastSafe = position().add(0, 0.2, 0);
            entityData.set(SPEED, (float) speed);
            // Reports the distance actually moved times 20 ticks per second. Collisions and lane
            // stops lower it, whatever the speed field says.
            hooks.onMoved(this, rider, prev, position(),
                position().subtract(prev).horizontalDistance() * 20);
            return;
        }

        // No driver: drift to a stop.
        speed *= 0.8;
        if (Math.abs(speed) < 0.01) speed = 0;
        entityData.set(SPEED, (float) speed);
    }

    @Override public void remove(Entity.RemovalReason reason) {
        // Runs for every removal reason, but only on the server, and before the entity is marked
        // removed.
        if (!level().isClientSide()) hooks.onRemoved(this);
        super.remove(reason);
    }

    /**
     * Ticks left before onLaneEnd may fire again. Zero means a warning can go out at once.
     */
    private int laneWarnCooldown;
}
