// Stand-in for Forge 1.12.2's BlockEvent: only what the mod calls.
package net.minecraftforge.event.world;

import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.fml.common.eventhandler.Event;

public class BlockEvent extends Event {
    private final World world;
    private final BlockPos pos;
    private final IBlockState state;

    public BlockEvent(World world, BlockPos pos, IBlockState state) {
        this.world = world;
        this.pos = pos;
        this.state = state;
    }

    public World getWorld() {
        return world;
    }

    public BlockPos getPos() {
        return pos;
    }

    public IBlockState getState() {
        return state;
    }

    /** A player is about to break the block in state; cancelling keeps it. */
    @Event.Cancelable
    public static class BreakEvent extends BlockEvent {
        private final EntityPlayer player;

        /**
         * Forge's BreakEvent also carries the experience to drop (getExpToDrop/setExpToDrop); this
         * stub has none.
         */
        public BreakEvent(World world, BlockPos pos, IBlockState state, EntityPlayer player) {
            super(world, pos, state);
            this.player = player;
        }

        public EntityPlayer getPlayer() {
            return player;
        }
    }

    /**
     * A player has just placed a block (already in the world, in the player's world); cancelling
     * tells the placer to restore the snapshot.
     */
    @Event.Cancelable
    public static class PlaceEvent extends BlockEvent {
        private final EntityPlayer player;
        private final BlockSnapshot blockSnapshot;
        private final IBlockState placedAgainst;
        private final EnumHand hand;

        public PlaceEvent(BlockSnapshot blockSnapshot, IBlockState placedAgainst, EntityPlayer player, EnumHand hand) {
            super(player.field_70170_p, blockSnapshot.getPos(), player.field_70170_p.func_180495_p(blockSnapshot.getPos()));
            this.player = player;
            this.blockSnapshot = blockSnapshot;
            this.placedAgainst = placedAgainst;
            this.hand = hand;
        }

        public EntityPlayer getPlayer() {
            return player;
        }

        public BlockSnapshot getBlockSnapshot() {
            return blockSnapshot;
        }

        /** The state now at the position. */
        public IBlockState getPlacedBlock() {
            return getState();
        }

        public IBlockState getPlacedAgainst() {
            return placedAgainst;
        }

        public EnumHand getHand() {
            return hand;
        }

        /** The stack in the hand that placed the block. */
        public ItemStack getItemInHand() {
            return player.func_184586_b(hand);
        }
    }

    /** One placement that set several blocks (beds, doors…); the first snapshot is the main one. */
    public static class MultiPlaceEvent extends PlaceEvent {
        private final List<BlockSnapshot> blockSnapshots;

        public MultiPlaceEvent(List<BlockSnapshot> blockSnapshots, IBlockState placedAgainst, EntityPlayer player, EnumHand hand) {
            super(blockSnapshots.get(0), placedAgainst, player, hand);
            this.blockSnapshots = blockSnapshots;
        }

        /**
         * This is the caller's list as passed, unlike Forge, which keeps an immutable copy.
         */
        public List<BlockSnapshot> getReplacedBlockSnapshots() {
            return blockSnapshots;
        }
    }

    /** An entity falling on farmland would turn it to dirt; cancelling keeps the farmland. */
    @Event.Cancelable
    public static class FarmlandTrampleEvent extends BlockEvent {
        private final Entity entity;
        private final float fallDistance;

        public FarmlandTrampleEvent(World world, BlockPos pos, IBlockState state, float fallDistance, Entity entity) {
            super(world, pos, state);
            this.entity = entity;
            this.fallDistance = fallDistance;
        }

        public Entity getEntity() {
            return entity;
        }

        public float getFallDistance() {
            return fallDistance;
        }
    }
}
