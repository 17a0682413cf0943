/*
 * Holds a building as a flat block grid whose cells are -1 or an index into palette, plus
 * tile-entity tags keyed by the same flat index and a list of joints. capture fills all of this by
 * scanning a world region, turning marker blocks into joints and dropping position keys from tile
 * tags. write and read convert the whole structure to and from one NBT compound. Placement code
 * can use sizeX, sizeZ and the two rotate methods to map local coordinates and facings under a
 * Rotation.
 */
package com.drararia.build;

import com.drararia.dev.BlockMarker;
import com.drararia.dev.TileMarker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Постройка: 3D-сетка блоков с палитрой и стыками (джоинтами).
 * Сериализуется в NBT и читается обратно.
 */
public class Structure {

    public static class Joint {
        public int x, y, z;             // локальные координаты маркера
        public EnumFacing facing = EnumFacing.NORTH; // куда «смотрит» проём наружу
        public String group = "";       // группа стыков
    }

    public String name = "";
    public String description = "";
    public String author = "";
    public int sx, sy, sz;              // размеры: x — восток, y — вверх, z — юг

    public final List<IBlockState> palette = new ArrayList<>();
    public int[] blocks = new int[0];   // -1 — пустота, иначе индекс палитры
    /**
     * Keys are flat indices from index(); captured tags have their x, y and z keys removed.
     */
    public final Map<Integer, NBTTagCompound> tiles = new HashMap<>();
    public final List<Joint> joints = new ArrayList<>();

    /**
     * x varies fastest, then z, then y. In a 7-wide, 7-deep grid, (3,4,3) gives (4*7+3)*7+3 = 220.
     * Bounds are not checked, so callers must pass coordinates inside the grid.
     */
    public int index(int x, int y, int z) {
        return (y * sz + z) * sx + x;
    }

    public int volume() {
        return sx * sy * sz;
    }

    // === Захват в мире ===

    /**
     * Снять регион [min..max] в структуру. Координаты в структуре —
     * относительные (от min). Маркеры-джоинты берут группу
     * из TileMarker на этой же позиции (по умолчанию "main").
     * keepAir — сохранять ли воздух как блоки.
     */
    public static Structure capture(World world, BlockPos min, BlockPos max, boolean keepAir) {
        Structure s = new Structure();
        // Each size is inclusive, for example min x 10 and max x 16 gives 7, so max is expected to
        // be at least min on every axis.
        s.sx = max.func_177958_n() - min.func_177958_n() + 1;
        s.sy = max.func_177956_o() - min.func_177956_o() + 1;
        s.sz = max.func_177952_p() - min.func_177952_p() + 1;
        s.blocks = new int[s.volume()];

        // A capture-local cache so each palette lookup is a map hit instead of a list search.
        // Indices follow first appearance in the y, z, x scan order.
        Map<IBlockState, Integer> pal = new HashMap<>();
        for (int y = 0; y < s.sy; y++) {
            for (int z = 0; z < s.sz; z++) {
                for (int x = 0; x < s.sx; x++) {
                    BlockPos pos = min.func_177982_a(x, y, z);
                    IBlockState state = world.func_180495_p(pos);
                    int idx = s.index(x, y, z);

                    // Стык: BlockMarker с метаданными 11.
                    if (state.func_177230_c() instanceof BlockMarker) {
                        TileEntity te = world.func_175625_s(pos);
                        int meta = state.func_177230_c().func_176201_c(state);
                        // Only marker blocks with metadata 11 become joints; any other marker
                        // state falls through and is stored like an ordinary block.
                        boolean isJoint = meta == 11;
                        if (isJoint) {
                            Joint j = new Joint();
                            j.x = x;
                            j.y = y;
                            j.z = z;
                            // The group is the trimmed TileMarker data; a missing tile or blank
                            // data yields main.
                            j.group = (te instanceof TileMarker && !((TileMarker) te).data.trim().isEmpty())
                                    ? ((TileMarker) te).data.trim() : "main";
                            // Фасад стыка угадываем по расположению у границы.
                            j.facing = edgeFacing(s, x, y, z);
                            s.joints.add(j);
                            // В структуре стык — воздух или пустота.
                            s.blocks[idx] = keepAir ? s.pal(pal, Blocks.field_150350_a.func_176223_P()) : -1;
                            continue;
                        }
                    }

                    // Air becomes -1 only when keepAir is false, while the block the comment names
                    // as structure void is always -1 regardless of keepAir.
                    if (state.func_177230_c() == Blocks.field_150350_a && !keepAir) {
                        s.blocks[idx] = -1;
                    } else if (state.func_177230_c() == Blocks.field_189881_dj) {
                        // Structure void в структуру не сохраняем.
                        s.blocks[idx] = -1;
                    } else {
                        s.blocks[idx] = s.pal(pal, state);
                        TileEntity te = world.func_175625_s(pos);
                        if (te != null) {
                            // Position keys are stripped so the tag describes the tile alone and
                            // can be re-placed at any offset. Skipped cells never store a tile.
                            NBTTagCompound tag = te.func_189515_b(new NBTTagCompound());
                            tag.func_82580_o("x");
                            tag.func_82580_o("y");
                            tag.func_82580_o("z");
                            s.tiles.put(idx, tag);
                        }
                    }
                }
            }
        }
        return s;
    }

    /**
     * Keeps the map and the palette list in step: a new state gets the next list index, which is
     * also stored in the map.
     */
    private int pal(Map<IBlockState, Integer> pal, IBlockState state) {
        Integer idx = pal.get(state);
        if (idx == null) {
            idx = palette.size();
            palette.add(state);
            pal.put(state, idx);
        }
        return idx;
    }

    /**
     * Faces are tested in the order x, then z, then y, so a joint at the x = 0, z = 0 corner
     * reports WEST. A joint touching no side face reports DOWN on layer 0 and UP anywhere else.
     */
    private static EnumFacing edgeFacing(Structure s, int x, int y, int z) {
        if (x == 0) return EnumFacing.WEST;
        if (x == s.sx - 1) return EnumFacing.EAST;
        if (z == 0) return EnumFacing.NORTH;
        if (z == s.sz - 1) return EnumFacing.SOUTH;
        if (y == 0) return EnumFacing.DOWN;
        return EnumFacing.UP;
    }

    // === Трансформации ===

    public int sizeX(Rotation r) {
        // Quarter turns swap the footprint, for example a 7×5 footprint becomes 5 wide and 7 deep.
        return (r == Rotation.CLOCKWISE_90 || r == Rotation.COUNTERCLOCKWISE_90) ? sz : sx;
    }

    public int sizeZ(Rotation r) {
        return (r == Rotation.CLOCKWISE_90 || r == Rotation.COUNTERCLOCKWISE_90) ? sx : sz;
    }

    /** Поворот локальной XZ-точки на r. */
    public int[] rotate(int x, int z, Rotation r) {
        // With sx 7 and sz 5, clockwise 90 maps (1,0) to (sz-1-z, x) = (4,1), which lies inside
        // the rotated 5×7 footprint.
        switch (r) {
            case CLOCKWISE_90:
                return new int[]{sz - 1 - z, x};
            case CLOCKWISE_180:
                return new int[]{sx - 1 - x, sz - 1 - z};
            case COUNTERCLOCKWISE_90:
                return new int[]{z, sx - 1 - x};
            default:
                return new int[]{x, z};
        }
    }

    /** Фасад тоже вертится вместе с поворотом (кроме вертикальных). */
    public static EnumFacing rotate(EnumFacing facing, Rotation r) {
        // UP and DOWN are returned unchanged; horizontal facings go through the Rotation's own
        // mapping.
        if (facing.func_176740_k() == EnumFacing.Axis.Y) return facing;
        return r.func_185831_a(facing);
    }

    // === NBT ===

    public NBTTagCompound write() {
        NBTTagCompound root = new NBTTagCompound();
        // Format marker v = 1 is written, but read never consults it.
        root.func_74768_a("v", 1);
        root.func_74778_a("name", name);
        root.func_74778_a("desc", description);
        root.func_74778_a("author", author);
        root.func_74768_a("sx", sx);
        root.func_74768_a("sy", sy);
        root.func_74768_a("sz", sz);

        NBTTagList pal = new NBTTagList();
        for (IBlockState state : palette) {
            NBTTagCompound tag = new NBTTagCompound();
            NBTUtil.func_190009_a(tag, state);
            pal.func_74742_a(tag);
        }
        root.func_74782_a("palette", pal);

        root.func_74783_a("blocks", blocks);

        NBTTagList tl = new NBTTagList();
        for (Map.Entry<Integer, NBTTagCompound> e : tiles.entrySet()) {
            // Writes a copy, so adding __i does not change the tag kept in tiles. __i carries the
            // flat index.
            NBTTagCompound tag = e.getValue().func_74737_b();
            tag.func_74768_a("__i", e.getKey());
            tl.func_74742_a(tag);
        }
        root.func_74782_a("tiles", tl);

        NBTTagList jl = new NBTTagList();
        for (Joint j : joints) {
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74768_a("x", j.x);
            tag.func_74768_a("y", j.y);
            tag.func_74768_a("z", j.z);
            // The facing is stored as its integer index and decoded by EnumFacing.func_82600_a in
            // read.
            tag.func_74768_a("f", j.facing.func_176745_a());
            tag.func_74778_a("g", j.group);
            jl.func_74742_a(tag);
        }
        root.func_74782_a("joints", jl);
        return root;
    }

    public static Structure read(NBTTagCompound root) {
        Structure s = new Structure();
        s.name = root.func_74779_i("name");
        s.description = root.func_74779_i("desc");
        s.author = root.func_74779_i("author");
        s.sx = root.func_74762_e("sx");
        s.sy = root.func_74762_e("sy");
        s.sz = root.func_74762_e("sz");

        // Requests lists of compound entries, matching what write produces.
        NBTTagList pal = root.func_150295_c("palette", 10);
        for (int i = 0; i < pal.func_74745_c(); i++) {
            s.palette.add(NBTUtil.func_190008_d(pal.func_150305_b(i)));
        }

        s.blocks = root.func_74759_k("blocks");
        // A missing or mis-sized blocks array is replaced by an all-empty grid of the declared
        // volume, while the palette, tiles and joints are still loaded.
        if (s.blocks.length != s.volume()) {
            s.blocks = new int[s.volume()];
            Arrays.fill(s.blocks, -1);
        }

        NBTTagList tl = root.func_150295_c("tiles", 10);
        for (int i = 0; i < tl.func_74745_c(); i++) {
            NBTTagCompound tag = tl.func_150305_b(i);
            int idx = tag.func_74762_e("__i");
            // __i is removed so the tag matches what capture stored; a tag without __i is filed
            // under index 0.
            tag.func_82580_o("__i");
            s.tiles.put(idx, tag);
        }

        NBTTagList jl = root.func_150295_c("joints", 10);
        for (int i = 0; i < jl.func_74745_c(); i++) {
            NBTTagCompound tag = jl.func_150305_b(i);
            Joint j = new Joint();
            j.x = tag.func_74762_e("x");
            j.y = tag.func_74762_e("y");
            j.z = tag.func_74762_e("z");
            j.facing = EnumFacing.func_82600_a(tag.func_74762_e("f"));
            j.group = tag.func_74779_i("g");
            s.joints.add(j);
        }
        return s;
    }
}
