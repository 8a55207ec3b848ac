/* Stand-in for Minecraft's VoxelShape: one box in block units, or empty. */
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    final double minX, minY, minZ, maxX, maxY, maxZ;

    VoxelShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
    }

    public boolean isEmpty() { return maxX <= minX || maxY <= minY || maxZ <= minZ; }

    /** The box reaches that side of the block and spans it fully. */
    public boolean covers(net.minecraft.core.Direction face) {
        if (isEmpty()) return false;
        boolean x = minX <= 0 && maxX >= 1, y = minY <= 0 && maxY >= 1, z = minZ <= 0 && maxZ >= 1;
        return switch (face) {
            case UP -> maxY >= 1 && x && z;
            case DOWN -> minY <= 0 && x && z;
            case NORTH -> minZ <= 0 && x && y;
            case SOUTH -> maxZ >= 1 && x && y;
            case WEST -> minX <= 0 && y && z;
            case EAST -> maxX >= 1 && y && z;
        };
    }

    /** The box in block units. */
    public net.minecraft.world.phys.AABB bounds() { return new net.minecraft.world.phys.AABB(minX, minY, minZ, maxX, maxY, maxZ); }

    /** Highest point of the shape in block units (0 when empty). */
    public double maxY() { return isEmpty() ? 0 : maxY; }
}
