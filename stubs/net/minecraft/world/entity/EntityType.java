/* Stand-in for Minecraft's EntityType: a factory with a size and a registry key. */
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final float width, height;
    private ResourceKey<EntityType<?>> key;

    private EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    /** A new entity of this type in level, not yet added to it. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }

    @Override public String toString() { return key == null ? "entity" : key.location().toString(); }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F, height = 1.8F;

        private Builder(EntityFactory<T> factory) { this.factory = factory; }

        /**
         * The mob category is dropped here; Minecraft's builder keeps it on the type.
         */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * These setters record nothing here, while Minecraft's builder stores each setting on the
         * type it builds.
         */
        public Builder<T> passengerAttachments(float... offsets) { return this; }
        public Builder<T> clientTrackingRange(int chunks) { return this; }
        public Builder<T> updateInterval(int ticks) { return this; }
        public Builder<T> noSummon() { return this; }
        public Builder<T> fireImmune() { return this; }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            EntityType<T> type = new EntityType<>(factory, width, height);
            type.key = key;
            return type;
        }
    }
}
