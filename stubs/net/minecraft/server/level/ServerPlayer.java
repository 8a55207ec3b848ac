/*
 * Stand-in for Minecraft's ServerPlayer: a connected player. Chat and action bar messages are
 * printed through the server's console as "[chat NAME] ..." and "[bar NAME] ...".
 */
package net.minecraft.server.level;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    private GameType gameMode = GameType.SURVIVAL;
    private Input lastClientInput = Input.EMPTY;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID uuid) {
        super(EntityTypes.PLAYER, level, name, uuid);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    /** Prints one line of what this player was sent. */
    public void print(String kind, String text) {
        server.console.accept("[" + kind + " " + getScoreboardName() + "] " + text);
    }

    public void sendSystemMessage(Component message) { print("chat", message.getString()); }
    public void sendOverlayMessage(Component message) { print("bar", message.getString()); }

    public GameType gameMode() { return gameMode; }
    public boolean setGameMode(GameType mode) {
        if (gameMode == mode) return false;
        gameMode = mode;
        return true;
    }

    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    public Input getLastClientInput() { return lastClientInput; }
    public void setLastClientInput(Input input) { lastClientInput = input; }

    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relative, float yRot, float xRot, boolean dismount) {
        if (dismount) stopRiding();
        setLevel(level);
        // The relative set is ignored, so the coordinates are taken as absolute, whereas Minecraft
        // adds the relative ones to the current position.
        snapTo(x, y, z, yRot, xRot);
        return true;
    }

    /** Within range of the block's nearest point, measured from the eyes. */
    public boolean isWithinBlockInteractionRange(BlockPos pos, double extra) {
        // The base range is fixed at 4.5, whereas Minecraft reads the player's block interaction
        // range attribute.
        double range = 4.5 + extra;
        Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(pos.getX() - eye.x, 0), eye.x - (pos.getX() + 1));
        double dy = Math.max(Math.max(pos.getY() - eye.y, 0), eye.y - (pos.getY() + 1));
        double dz = Math.max(Math.max(pos.getZ() - eye.z, 0), eye.z - (pos.getZ() + 1));
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    /** The first block with a shape along the look direction within distance, stepping a tenth of a block. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        double yaw = Math.toRadians(getYRot()), pitch = Math.toRadians(getXRot());
        Vec3 look = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        Vec3 eye = getEyePosition();
        BlockPos last = BlockPos.containing(eye);
        // Steps of 0.1 can pass over a block's corner, and the fluids flag is ignored, whereas
        // Minecraft clips the ray exactly.
        for (double t = 0; t <= distance; t += 0.1) {
            Vec3 at = eye.add(look.scale(t));
            BlockPos pos = BlockPos.containing(at);
            BlockState state = level().getBlockState(pos);
            if (!state.getShape(level(), pos).isEmpty()) {
                return new BlockHitResult(at, faceBetween(last, pos), pos, false);
            }
            last = pos;
        }
        Vec3 end = eye.add(look.scale(distance));
        return BlockHitResult.miss(end, getDirection(), BlockPos.containing(end));
    }

    /**
     * When one step crosses more than one axis, the face is chosen by y, then x, then z, rather
     * than by an exact ray clip.
     */
    private static Direction faceBetween(BlockPos from, BlockPos to) {
        if (from.getY() > to.getY()) return Direction.UP;
        if (from.getY() < to.getY()) return Direction.DOWN;
        if (from.getX() < to.getX()) return Direction.WEST;
        if (from.getX() > to.getX()) return Direction.EAST;
        if (from.getZ() < to.getZ()) return Direction.NORTH;
        return Direction.SOUTH;
    }
}
