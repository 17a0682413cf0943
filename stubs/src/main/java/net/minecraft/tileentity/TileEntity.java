// Stand-in for Minecraft 1.12.2's TileEntity: only what the mod calls.
package net.minecraft.tileentity;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fml.common.registry.GameRegistry;

public abstract class TileEntity {
    protected World field_145850_b;
    protected BlockPos field_174879_c = new BlockPos(0, 0, 0);
    protected boolean field_145846_f;

    /** Builds a tile entity from its saved NBT (id, x, y, z, …); null for an id GameRegistry does not know. */
    @Nullable
    public static TileEntity func_190200_a(World world, NBTTagCompound nbt) {
        String id = nbt.func_74779_i("id");
        Class<? extends TileEntity> clazz = id.isEmpty() ? null : GameRegistry.getTileEntityClass(id);
        if (clazz == null && !id.isEmpty()) clazz = GameRegistry.getTileEntityClass(new ResourceLocation(id).toString());
        // An unknown id gives null silently in this stub, whereas Minecraft logs a warning that it
        // is skipping the block entity.
        if (clazz == null) return null;
        try {
            TileEntity te = clazz.getDeclaredConstructor().newInstance();
            te.func_145834_a(world);
            te.func_145839_a(nbt);
            return te;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public World func_145831_w() {
        return field_145850_b;
    }

    public void func_145834_a(World world) {
        this.field_145850_b = world;
    }


    public BlockPos func_174877_v() {
        return field_174879_c;
    }

    public void func_174878_a(BlockPos pos) {
        this.field_174879_c = new BlockPos(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
    }

    public void func_145839_a(NBTTagCompound nbt) {
        this.field_174879_c = new BlockPos(nbt.func_74762_e("x"), nbt.func_74762_e("y"), nbt.func_74762_e("z"));
    }

    public NBTTagCompound func_189515_b(NBTTagCompound nbt) {
        String id = GameRegistry.getTileEntityId(getClass());
        if (id == null) throw new RuntimeException(getClass() + " is missing a mapping! This is a bug!");
        nbt.func_74778_a("id", id);
        nbt.func_74768_a("x", field_174879_c.func_177958_n());
        nbt.func_74768_a("y", field_174879_c.func_177956_o());
        nbt.func_74768_a("z", field_174879_c.func_177952_p());
        return nbt;
    }

    /** Marks the tile entity as changed; the world keeps everything in memory, so nothing else to do. */
    /** Marks the tile changed: its column is saved again. */
    public void func_70296_d() {
        // Unlike Minecraft, comparators next to the block are not updated here when the tile
        // entity is marked changed.
        if (field_145850_b != null) field_145850_b.markChanged(field_174879_c);
    }

    public int func_145832_p() {
        if (field_145850_b == null) return 0;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        return state.func_177230_c().func_176201_c(state);
    }


    public boolean func_145837_r() {
        return field_145846_f;
    }

    public void func_145843_s() {
        this.field_145846_f = true;
    }

    public void func_145829_t() {
        this.field_145846_f = false;
    }

    public void onLoad() {
    }

    public void onChunkUnload() {
    }

    public NBTTagCompound func_189517_E_() {
        return func_189515_b(new NBTTagCompound());
    }

    public void handleUpdateTag(NBTTagCompound tag) {
        func_145839_a(tag);
    }

    @Nullable
    public SPacketUpdateTileEntity func_189518_D_() {
        return null;
    }

    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity pkt) {
    }

    public boolean shouldRefresh(World world, BlockPos pos, IBlockState oldState, IBlockState newState) {
        return oldState.func_177230_c() != newState.func_177230_c();
    }

    public boolean hasCapability(Capability<?> capability, @Nullable EnumFacing facing) {
        // This stub always answers false, whereas Forge also answers for capabilities attached to
        // the tile entity through its capability event.
        return false;
    }

    @Nullable
    public <T> T getCapability(Capability<T> capability, @Nullable EnumFacing facing) {
        return null;
    }
}
