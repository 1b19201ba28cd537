// Stand-in for Minecraft's HitResult: what a look-up ray hit (here only MISS or BLOCK).
package net.minecraft.world.phys;

public class HitResult {
    public enum Type {
        MISS,
        BLOCK
    }

    private final Type type;

    public HitResult(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
