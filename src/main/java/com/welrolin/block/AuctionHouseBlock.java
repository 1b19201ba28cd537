/*
 * Puts the auction house into the world as a block with a horizontal facing, a block entity and a
 * right-click action. Using it with an empty hand on the server opens the player's own auction
 * house through AuctionHouseMenu.open. The client half of the same click only reports success.
 */
package com.welrolin.block;

import com.welrolin.block.entity.AuctionHouseBlockEntity;
import com.welrolin.inventory.AuctionHouseMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The auction house block. Using it with an empty hand opens the user's own auction house.
 */
public class AuctionHouseBlock extends Block implements EntityBlock {

    /**
     * Reuses the vanilla horizontal facing property, so the value can only be one of the four
     * horizontal directions.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public AuctionHouseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The Block constructor builds the state definition through createBlockStateDefinition
        // before this line runs, so FACING already exists here. Without builder.add(FACING),
        // setValue would throw.
        this.registerDefaultState(this.defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server opens menus; the client side just reports the use as handled.
        if (player instanceof ServerPlayer serverPlayer) {
            AuctionHouseMenu.open(serverPlayer);
        }
        // Both sides return SUCCESS, so the use counts as handled even on the client, where
        // nothing is opened.
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed block gets a fresh entity.
        return new AuctionHouseBlockEntity(pos, state);
    }
}
