package com.welrolin.block.entity;

import com.welrolin.registry.AHModRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of the auction house block. It keeps no data of its own; the listings live in the
 * auction house database.
 */
public class AuctionHouseBlockEntity extends BlockEntity {

    public AuctionHouseBlockEntity(BlockPos pos, BlockState state) {
        super(AHModRegistry.AUCTION_HOUSE_ENTITY.get(), pos, state);
    }
}
