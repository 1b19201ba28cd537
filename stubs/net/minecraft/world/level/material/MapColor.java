// Stand-in for Minecraft's MapColor: only the colour the project's block uses.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor COLOR_BLACK = new MapColor();

    private MapColor() {
    }
}
