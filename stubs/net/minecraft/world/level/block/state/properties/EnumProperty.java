/* Stand-in for Minecraft's EnumProperty: some or all constants of an enum. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class EnumProperty<E extends Enum<E>> extends Property<E> {
    private EnumProperty(String name, List<E> values) { super(name, values); }

    @SafeVarargs
    public static <E extends Enum<E>> EnumProperty<E> create(String name, E... values) {
        return new EnumProperty<>(name, List.of(values));
    }
}
