// Stand-in for Minecraft's CustomPacketPayload: a mod packet that names its type.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The packet type, identified by its channel id. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
