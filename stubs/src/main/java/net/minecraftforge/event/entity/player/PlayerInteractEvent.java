// Stand-in for Forge 1.12.2's PlayerInteractEvent: only what the mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.Event;

/** A player clicks a block, an item or an entity; every kind is cancelable. */
@Event.Cancelable
public class PlayerInteractEvent extends PlayerEvent {
    private final EnumHand hand;
    private final BlockPos pos;
    private final EnumFacing face;

    public PlayerInteractEvent(EntityPlayer player, EnumHand hand, BlockPos pos, EnumFacing face) {
        super(player);
        this.hand = hand;
        this.pos = pos;
        this.face = face;
    }

    public EnumHand getHand() {
        return hand;
    }

    /** The item in the hand used. */
    public ItemStack getItemStack() {
        return getEntityPlayer().func_184586_b(hand);
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The clicked side; null when no block face is involved. */
    public EnumFacing getFace() {
        return face;
    }

    public World getWorld() {
        return getEntityPlayer().field_70170_p;
    }

    /**
     * Stand-in helper (not a Forge class): what a left or right click on a block carries, the point
     * hit and the useBlock/useItem results (DENY stops the block's or the item's action).
     */
    abstract static class BlockClick extends PlayerInteractEvent {
        private final Vec3d hitVec;
        private Result useBlock = Result.DEFAULT;
        private Result useItem = Result.DEFAULT;

        BlockClick(EntityPlayer player, EnumHand hand, BlockPos pos, EnumFacing face, Vec3d hitVec) {
            super(player, hand, pos, face);
            this.hitVec = hitVec;
        }

        public Vec3d getHitVec() {
            return hitVec;
        }

        public Result getUseBlock() {
            return useBlock;
        }

        public void setUseBlock(Result useBlock) {
            this.useBlock = useBlock;
        }

        public Result getUseItem() {
            return useItem;
        }

        public void setUseItem(Result useItem) {
            this.useItem = useItem;
        }
    }

    /** Right-click on a block. useBlock/useItem DENY stop the block's or the item's action. */
    public static class RightClickBlock extends BlockClick {
        public RightClickBlock(EntityPlayer player, EnumHand hand, BlockPos pos, EnumFacing face, Vec3d hitVec) {
            super(player, hand, pos, face, hitVec);
        }
    }

    /** Left-click on a block (start of breaking), always with the main hand. */
    public static class LeftClickBlock extends BlockClick {
        public LeftClickBlock(EntityPlayer player, BlockPos pos, EnumFacing face, Vec3d hitVec) {
            super(player, EnumHand.MAIN_HAND, pos, face, hitVec);
        }
    }

    /** Right-click with an item in the air. */
    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(EntityPlayer player, EnumHand hand) {
            super(player, hand, player.func_180425_c(), null);
        }
    }

    /** Right-click on an entity. */
    public static class EntityInteract extends PlayerInteractEvent {
        private final Entity target;

        public EntityInteract(EntityPlayer player, EnumHand hand, Entity target) {
            super(player, hand, target.func_180425_c(), null);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    /** Right-click on a precise point of an entity (armour stands…). */
    public static class EntityInteractSpecific extends PlayerInteractEvent {
        private final Entity target;
        private final Vec3d localPos;

        public EntityInteractSpecific(EntityPlayer player, EnumHand hand, Entity target, Vec3d localPos) {
            super(player, hand, target.func_180425_c(), null);
            this.target = target;
            this.localPos = localPos;
        }

        public Entity getTarget() {
            return target;
        }

        public Vec3d getLocalPos() {
            return localPos;
        }
    }
}
