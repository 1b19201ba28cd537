// Stand-in for Minecraft's Entity: identity, level, block position and a horizontal facing.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class Entity {
    private final Level level;
    protected UUID uuid = UUID.randomUUID();
    private BlockPos position = new BlockPos(0, 0, 0);
    /** A new entity looks south (yaw 0). */
    private Direction facing = Direction.SOUTH;

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** The name used for scores and logs; the UUID for a plain entity. */
    public String getScoreboardName() {
        return uuid.toString();
    }

    public Component getDisplayName() {
        return Component.literal(getScoreboardName());
    }

    /** The block the entity's feet are in. */
    public BlockPos blockPosition() {
        return position;
    }

    public void setPos(BlockPos pos) {
        this.position = pos;
    }

    /** The direction the entity faces. */
    public Direction getDirection() {
        return facing;
    }

    public void setDirection(Direction direction) {
        this.facing = direction;
    }

    /**
     * The first block the entity looks at, within distance blocks. The look is level along the
     * facing: each step checks the feet cell, then the eye cell above it. There are no fluids
     * and no partial ticks here, so those arguments are unused.
     */
    public HitResult pick(double distance, float partialTicks, boolean includeFluids) {
        BlockPos cell = position;
        for (int step = 1; step <= (int) Math.floor(distance); step++) {
            cell = cell.relative(facing);
            for (BlockPos candidate : new BlockPos[]{cell, cell.relative(Direction.UP)}) {
                BlockState state = level.getBlockState(candidate);
                if (!state.isAir()) {
                    return new BlockHitResult(candidate, facing.getOpposite());
                }
            }
        }
        return new HitResult(HitResult.Type.MISS);
    }
}
