// Stand-in for Minecraft's ChatFormatting: only the text colour the mod uses.
package net.minecraft;

public enum ChatFormatting {
    AQUA
}
