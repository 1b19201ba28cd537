// Stand-in for Minecraft's RegistryFriendlyByteBuf: the buffer packets are encoded into (no registry access needed).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
