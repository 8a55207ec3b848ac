/* Stand-in for Minecraft's Direction: the six block faces and their axes. */
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int dx, dy, dz;

    Direction(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public int getStepX() { return dx; }
    public int getStepY() { return dy; }
    public int getStepZ() { return dz; }

    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }

    public static Direction byName(String name) {
        for (Direction d : values()) if (d.getSerializedName().equals(name)) return d;
        return null;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    /**
     * For UP and DOWN this stub returns the same direction, while the game throws
     * IllegalStateException.
     */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> this;
        };
    }

    /**
     * For UP this gives DOWN and for DOWN gives UP, where the game throws.
     */
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    /** The horizontal direction a yaw in degrees faces (0 is south). */
    public static Direction fromYRot(double yaw) {
        int i = (int) Math.floor(yaw / 90.0 + 0.5) & 3;
        return new Direction[] {SOUTH, WEST, NORTH, EAST}[i];
    }

    @Override public String toString() { return getSerializedName(); }

    public enum Axis {
        X, Y, Z;

        @Override public String toString() { return name().toLowerCase(java.util.Locale.ROOT); }
    }
}
