// Stand-in for Minecraft's PermissionSet: just an operator level (0 normal player .. 4 console/owner).
package net.minecraft.server.permissions;

public interface PermissionSet {
    int level();

    static PermissionSet ofLevel(int level) {
        return () -> level;
    }
}
