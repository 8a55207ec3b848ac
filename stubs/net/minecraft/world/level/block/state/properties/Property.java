/* Stand-in for Minecraft's block state Property: a name and its possible values, first is default. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() { return name; }
    public List<T> getPossibleValues() { return values; }

    /** The value written as text ("true", "north", "3"), or null. */
    public T parse(String text) {
        for (T v : values) if (v.toString().equals(text)) return v;
        return null;
    }

    @Override public String toString() { return name; }
}
