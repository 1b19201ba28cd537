package com.welrolin.registry;

import com.welrolin.block.AuctionHouseBlock;
import com.welrolin.block.entity.AuctionHouseBlockEntity;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.platform.Platform;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Centralized storage for AuctionHouse block, item, block entity and menu registries.
 */
public class AHModRegistry {

    /**
     * All four stay null until init() runs, so calling get() on one earlier throws
     * NullPointerException.
     */
    public static Supplier<Block> AUCTION_HOUSE;
    public static Supplier<Item> AUCTION_HOUSE_ITEM;
    public static Supplier<BlockEntityType<AuctionHouseBlockEntity>> AUCTION_HOUSE_ENTITY;
    public static Supplier<MenuType<AuctionHouseMenu>> AUCTION_HOUSE_MENU;

    /**
     * The item and block entity suppliers call AUCTION_HOUSE.get() lazily. The block must
     * therefore be registered before either of them is built.
     */
    public static void init() {
        // One id is shared by the block and item keys. It must match the
        // "welrolin:auction_house" names passed to the platform, or the key set in the
        // properties would differ from the registry name.
        Identifier ahId = Identifier.fromNamespaceAndPath("welrolin", "auction_house");

        // Register Block
        AUCTION_HOUSE = Platform.get().registerBlock("welrolin:auction_house",
                () -> new AuctionHouseBlock(BlockBehaviour.Properties.of()
                        .setId(ResourceKey.create(Registries.BLOCK, ahId))
                        .mapColor(MapColor.COLOR_BLACK)
                        .strength(3.5F)
                        .noOcclusion()));

        // Register Item
        AUCTION_HOUSE_ITEM = Platform.get().registerItem("welrolin:auction_house",
                () -> new BlockItem(AUCTION_HOUSE.get(),
                        new Item.Properties().setId(ResourceKey.create(Registries.ITEM, ahId))
                                .useBlockDescriptionPrefix()));

        // Register Block Entity
        AUCTION_HOUSE_ENTITY = Platform.get().registerBlockEntity("welrolin:auction_house",
                () -> Platform.get().createBlockEntityType(AuctionHouseBlockEntity::new, new Block[]{AUCTION_HOUSE.get()}));

        // Register Menu
        AUCTION_HOUSE_MENU = Platform.get().registerMenu("welrolin:auction_house_menu",
                (syncId, inventory, buf) -> new AuctionHouseMenu(syncId, inventory, buf));
    }
}
