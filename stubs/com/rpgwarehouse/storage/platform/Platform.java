// Stand-in for the warehouse mod's loader abstraction: registers content and delivers packets in this one process.
package com.rpgwarehouse.storage.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.rpgwarehouse.storage.RPGWarehouseMod;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class Platform {

    private static final Platform INSTANCE = new Platform();

    /** A server-side receiver: the codec of its payload and the handler. */
    private record ServerReceiver<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, ServerPlayer> handler) {
    }

    // Keyed by payload type (types compare by their id).
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> s2cCodecs = new HashMap<>();
    private final Map<CustomPacketPayload.Type<?>, ServerReceiver<?>> serverReceivers = new HashMap<>();
    private final Map<CustomPacketPayload.Type<?>, Consumer<?>> clientReceivers = new HashMap<>();

    private Platform() {
    }

    public static Platform get() {
        return INSTANCE;
    }

    // ---- Content: created at once, in registration order ----

    public <T extends Block> Supplier<T> registerBlock(String id, Supplier<T> factory) {
        T block = factory.get();
        return () -> block;
    }

    /** The item also goes into BuiltInRegistries.ITEM under the id, so it can be looked up and given. */
    public <T extends Item> Supplier<T> registerItem(String id, Supplier<T> factory) {
        T item = factory.get();
        BuiltInRegistries.ITEM.register(Identifier.parse(id), item);
        return () -> item;
    }

    public <T extends BlockEntity> Supplier<BlockEntityType<T>> registerBlockEntity(String id, Supplier<BlockEntityType<T>> factory) {
        BlockEntityType<T> type = factory.get();
        return () -> type;
    }

    public <T extends BlockEntity> BlockEntityType<T> createBlockEntityType(BlockEntityType.BlockEntitySupplier<T> factory, Block... blocks) {
        return new BlockEntityType<>(factory, Set.of(blocks));
    }

    public <T extends AbstractContainerMenu> Supplier<MenuType<T>> registerMenu(String id, MenuType.MenuSupplier<T> factory) {
        MenuType<T> type = new MenuType<>(factory);
        return () -> type;
    }

    // ---- Packets: encoded and decoded through their codec, delivered at once on this thread ----

    public <T extends CustomPacketPayload> void registerS2CPayload(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        s2cCodecs.put(type, codec);
    }

    public <T extends CustomPacketPayload> void registerServerReceiver(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, ServerPlayer> handler) {
        serverReceivers.put(type, new ServerReceiver<>(codec, handler));
    }

    public <T extends CustomPacketPayload> void registerClientReceiver(CustomPacketPayload.Type<T> type, Consumer<T> handler) {
        clientReceivers.put(type, handler);
    }

    /** Server to client: reaches the client receiver only when the player is the local client's player. */
    @SuppressWarnings("unchecked")
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, ?> codec = s2cCodecs.get(payload.type());
        if (codec == null) {
            throw new IllegalStateException("Unregistered server-to-client payload " + payload.type());
        }
        CustomPacketPayload received = roundTrip(codec, payload);
        if (!isLocalPlayer(player.getUUID())) {
            return; // no other client is connected to this process
        }
        Consumer<CustomPacketPayload> receiver = (Consumer<CustomPacketPayload>) clientReceivers.get(payload.type());
        if (receiver != null) {
            receiver.accept(received);
        }
    }

    /** Client to server: the sender is the server-side player of the local client. */
    @SuppressWarnings("unchecked")
    public void sendToServer(CustomPacketPayload payload) {
        ServerReceiver<CustomPacketPayload> receiver = (ServerReceiver<CustomPacketPayload>) serverReceivers.get(payload.type());
        if (receiver == null) {
            throw new IllegalStateException("No server receiver for payload " + payload.type());
        }
        CustomPacketPayload received = roundTrip(receiver.codec(), payload);
        Minecraft minecraft = Minecraft.getInstance();
        if (RPGWarehouseMod.currentServer == null || minecraft == null || minecraft.player == null) {
            return; // not connected
        }
        ServerPlayer sender = RPGWarehouseMod.currentServer.getPlayerList().getPlayer(minecraft.player.getUUID());
        if (sender != null) {
            receiver.handler().accept(received, sender);
        }
    }

    /** Writes the payload with the codec and reads it back, as the wire would; leftover bytes are a codec error. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, CustomPacketPayload payload) {
        StreamCodec<RegistryFriendlyByteBuf, T> typed = (StreamCodec<RegistryFriendlyByteBuf, T>) codec;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        typed.encode(buf, (T) payload);
        T decoded = typed.decode(buf);
        if (buf.isReadable()) {
            throw new IllegalStateException("Payload " + payload.type() + " left unread bytes after decoding");
        }
        return decoded;
    }

    private static boolean isLocalPlayer(UUID playerId) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.player != null && minecraft.player.getUUID().equals(playerId);
    }
}
