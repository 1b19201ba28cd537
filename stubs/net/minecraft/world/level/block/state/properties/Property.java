// Stand-in for Minecraft's block state Property: a name and its finite set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Every allowed value; the first one is the default. */
    public abstract List<T> getPossibleValues();

    @Override
    public String toString() {
        return name;
    }
}
