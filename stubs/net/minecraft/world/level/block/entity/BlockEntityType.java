// Stand-in for Minecraft's BlockEntityType: a block entity factory and the blocks it serves.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    private final Set<Block> validBlocks;

    /**
     * The factory is dropped here; Minecraft keeps it to create block entities.
     */
    public BlockEntityType(BlockEntitySupplier<T> factory, Set<Block> validBlocks) {
        this.validBlocks = Set.copyOf(validBlocks);
    }

    public boolean isValid(BlockState state) {
        return validBlocks.contains(state.getBlock());
    }

    public interface BlockEntitySupplier<T> {
        T create(BlockPos pos, BlockState state);
    }
}
