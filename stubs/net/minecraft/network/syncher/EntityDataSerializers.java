/* Stand-in for Minecraft's EntityDataSerializers: the value types the mod syncs. */
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>(Boolean.class);
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>(Float.class);
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>(Integer.class);

    private EntityDataSerializers() {}
}
