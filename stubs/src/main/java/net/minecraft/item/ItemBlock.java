// Stand-in for Minecraft 1.12.2's ItemBlock: only what the mod calls.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

public class ItemBlock extends Item {
    protected final Block field_150939_a;

    public ItemBlock(Block block) {
        this.field_150939_a = block;
        if (block != null) BLOCK_TO_ITEM.put(block, this);
    }

    public Block func_179223_d() {
        return field_150939_a;
    }

    /**
     * Places the block on the clicked face; a cancelled PlaceEvent puts the old block back. The stack's
     * BlockEntityTag goes into the new tile entity before the block hears who placed it.
     */
    @Override
    public EnumActionResult func_180614_a(EntityPlayer player, World world, BlockPos pos, EnumHand hand,
            EnumFacing facing, float hitX, float hitY, float hitZ) {
        ItemStack stack = player.func_184586_b(hand);
        if (stack.func_190926_b() || field_150939_a == null) return EnumActionResult.FAIL;
        // Vanilla places into a replaceable clicked block and checks edit rights and room; this
        // stub always offsets and checks neither.
        BlockPos at = pos.func_177972_a(facing);
        BlockSnapshot before = BlockSnapshot.getBlockSnapshot(world, at);
        // The item's metadata (as the item maps it) picks the block's state, as the block decides.
        world.func_180501_a(at, field_150939_a.getStateForPlacement(world, at, facing, hitX, hitY, hitZ,
                func_77647_b(stack.func_77960_j()), player, hand), 3);
        if (ForgeEventFactory.onPlayerBlockPlace(player, before, facing, hand).isCanceled()) {
            before.restore(true, false);
            return EnumActionResult.FAIL;
        }
        NBTTagCompound saved = stack.func_179543_a("BlockEntityTag");
        TileEntity tile = saved == null ? null : world.func_175625_s(at);
        if (tile != null) { // the stack's saved settings go into the new tile entity, which keeps its own position
            NBTTagCompound nbt = tile.func_189515_b(new NBTTagCompound());
            nbt.func_179237_a(saved);
            nbt.func_74768_a("x", at.func_177958_n());
            nbt.func_74768_a("y", at.func_177956_o());
            nbt.func_74768_a("z", at.func_177952_p());
            tile.func_145839_a(nbt);
            tile.func_70296_d();
        }
        field_150939_a.func_180633_a(world, at, world.func_180495_p(at), player, stack); // placed by: owners etc.
        if (!player.func_184812_l_()) stack.func_190918_g(1);
        return EnumActionResult.SUCCESS;
    }

    @Override
    public String func_77658_a() {
        String n = field_150939_a == null ? null : field_150939_a.func_149739_a();
        // Vanilla returns the block's name even when it is tile.null.
        return n == null || n.equals("tile.null") ? "tile." + pathName() : n;
    }
}
