/*
 * Builds a fixed list of example Structure objects in code rather than capturing them from a
 * world. Each preset goes through the private Builder. Builder sizes a grid of empty cells and
 * paints states into it with set, which adds a state to the palette on first use. door cuts an
 * opening and records a joint. builtIn creates one Builder per preset, shapes it, then overrides
 * single cells and collects the finished Structure. Order matters because a later set on the same
 * cell overwrites the earlier one, so lamps, openings and doors always come after the bulk shape.
 */
package com.drararia.build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;

/** Встроенные примеры построек. */
final class Presets {

    private Presets() {}

    /**
     * Wraps one Structure under construction; builtIn reads the finished result straight from the
     * s field.
     */
    private static final class Builder {
        final Structure s = new Structure();

        Builder(String name, String desc, int sx, int sy, int sz) {
            s.name = name;
            s.description = desc;
            s.author = "Example Builds";
            s.sx = sx;
            s.sy = sy;
            s.sz = sz;
            // The grid is one flat array of sx*sy*sz cells, for example 245 for the 7×5×7 room,
            // and -1 keeps any cell that set never reaches empty.
            s.blocks = new int[sx * sy * sz];
            Arrays.fill(s.blocks, -1);
        }

        /**
         * Palette indices follow first use, found by a linear indexOf search. For the room, box
         * paints the whole floor first, so stone becomes 0, then brick is 1 and air is 2, and the
         * later lamp is 3.
         */
        int pal(IBlockState state) {
            int i = s.palette.indexOf(state);
            if (i < 0) {
                s.palette.add(state);
                i = s.palette.size() - 1;
            }
            return i;
        }

        void set(int x, int y, int z, IBlockState state) {
            // Out-of-range coordinates are dropped without error, so a shape loop may overrun the
            // grid harmlessly.
            if (x < 0 || y < 0 || z < 0 || x >= s.sx || y >= s.sy || z >= s.sz) return;
            s.blocks[s.index(x, y, z)] = pal(state);
        }

        /** Коробка: пол, стены, пустой объём внутри. */
        void box(IBlockState wall, IBlockState floor, IBlockState air) {
            // The bottom layer is all floor, the top layer and the outer ring of every other layer
            // are wall, and the rest is air. For the 5×5×9 corridor that leaves 3×7×3 = 63 air
            // cells.
            for (int y = 0; y < s.sy; y++) {
                for (int z = 0; z < s.sz; z++) {
                    for (int x = 0; x < s.sx; x++) {
                        boolean edge = x == 0 || z == 0 || x == s.sx - 1 || z == s.sz - 1;
                        if (y == 0) set(x, y, z, floor);
                        else if (y == s.sy - 1 || edge) set(x, y, z, wall);
                        else set(x, y, z, air);
                    }
                }
            }
        }

        /**
         * Clears the two cells at y 1 and 2 and records a joint at y 1. Every preset passes the
         * facing that Structure.edgeFacing would derive from the same position, for example (3,0)
         * on the north face is NORTH and (4,2) with x = sx-1 is EAST.
         */
        void door(int x, int z, EnumFacing facing, String group) {
            IBlockState air = Blocks.field_150350_a.func_176223_P();
            set(x, 1, z, air);
            set(x, 2, z, air);
            Structure.Joint j = new Structure.Joint();
            j.x = x;
            j.y = 1;
            j.z = z;
            j.facing = facing;
            j.group = group;
            s.joints.add(j);
        }
    }

    /**
     * Rebuilds every preset on each call and returns a new list of six structures. Only the first
     * four get joints, all in group main.
     */
    static List<Structure> builtIn() {
        IBlockState brick = Blocks.field_150417_aV.func_176223_P();
        IBlockState stone = Blocks.field_150348_b.func_176223_P();
        IBlockState air = Blocks.field_150350_a.func_176223_P();
        IBlockState lamp = Blocks.field_150426_aN.func_176223_P();

        List<Structure> out = new ArrayList<>();

        // Комната 7x5x7 с дверями на 4 стороны.
        Builder room = new Builder("комната",
                "Пример: комната 7×5×7 с проходами на 4 стороны (группа main)", 7, 5, 7);
        room.box(brick, stone, air);
        // The lamp replaces the ceiling cell that box made wall, which is why it comes after box.
        room.set(3, 4, 3, lamp);
        room.door(3, 0, EnumFacing.NORTH, "main");
        room.door(3, 6, EnumFacing.SOUTH, "main");
        room.door(0, 3, EnumFacing.WEST, "main");
        room.door(6, 3, EnumFacing.EAST, "main");
        out.add(room.s);

        // Прямой коридор 5 широкий 5 высокий 9 длинный.
        Builder hall = new Builder("коридор",
                "Пример: коридор 5×5×9 (группа main)", 5, 5, 9);
        hall.box(brick, stone, air);
        hall.set(2, 4, 4, lamp);
        hall.door(2, 0, EnumFacing.NORTH, "main");
        hall.door(2, 8, EnumFacing.SOUTH, "main");
        out.add(hall.s);

        // Поворотный коридор: заход на север, выход на восток.
        Builder turn = new Builder("поворот",
                "Пример: поворот коридора (группа main)", 5, 5, 5);
        turn.box(brick, stone, air);
        turn.set(2, 4, 2, lamp);
        turn.door(2, 0, EnumFacing.NORTH, "main");
        turn.door(4, 2, EnumFacing.EAST, "main");
        out.add(turn.s);

        // Тупик: единственный заход и сундук в центре.
        Builder dead = new Builder("тупик",
                "Пример: тупик с сундуком (группа main)", 5, 5, 5);
        dead.box(brick, stone, air);
        // Overwrites the interior air at the floor-level centre with the state the comment calls a
        // chest.
        dead.set(2, 1, 2, Blocks.field_150486_ae.func_176223_P());
        dead.set(2, 4, 2, lamp);
        dead.door(2, 0, EnumFacing.NORTH, "main");
        out.add(dead.s);

        // Круглая башня 7×14×7.
        Builder tower = new Builder("башня",
                "Пример: каменная башня 7×14×7 (без стыков — для расстановки)", 7, 14, 7);
        IBlockState cobble = Blocks.field_150347_e.func_176223_P();
        IBlockState planks = Blocks.field_150344_f.func_176223_P();
        for (int y = 0; y < 14; y++) {
            for (int z = 0; z < 7; z++) {
                for (int x = 0; x < 7; x++) {
                    // Distance from the column centre (3,3) decides the shape. (0,3) gives 3.0 and
                    // becomes wall, (1,1) gives 2.83 and is also wall, (2,2) gives 1.41 and is
                    // interior air, and (0,0) gives 4.24 and stays -1, which rounds off the
                    // corners.
                    double dist = Math.sqrt((x - 3) * (x - 3) + (z - 3) * (z - 3));
                    // Полы через каждые 6 блоков.
                    boolean floor = y == 0 || y == 6 || y == 12;
                    if (floor) {
                        // Floor layers fill the whole disc; the ground layer uses cobble and the
                        // two upper floors use planks.
                        if (dist <= 3.2) tower.set(x, y, z, y == 0 ? cobble : planks);
                        continue;
                    }
                    if (y == 13) {
                        // Зубцы на крыше.
                        if (dist > 2.4 && dist <= 3.2 && (x + z) % 2 == 0) {
                            tower.set(x, y, z, cobble);
                        }
                        continue;
                    }
                    if (dist > 2.4 && dist <= 3.2) {
                        // Стена с бойницами.
                        boolean slit = y % 4 == 3 && (x == 3 || z == 3);
                        tower.set(x, y, z, slit ? air : cobble);
                    } else if (dist <= 2.4) {
                        tower.set(x, y, z, air);
                    }
                }
            }
        }
        // Проём входа.
        tower.set(3, 1, 0, air);
        // The entrance overwrites two ring cells on the z = 0 side, and no joint is recorded for
        // it.
        tower.set(3, 2, 0, air);
        out.add(tower.s);

        // Деревянный домик 7×6×6.
        Builder hut = new Builder("домик",
                "Пример: деревянный домик 7×6×6", 7, 6, 6);
        IBlockState log = Blocks.field_150364_r.func_176223_P();
        IBlockState glass = Blocks.field_150410_aZ.func_176223_P();
        for (int y = 0; y < 6; y++) {
            for (int z = 0; z < 6; z++) {
                for (int x = 0; x < 7; x++) {
                    // Walls are the x 0/6 and z 0/5 faces. Logs take the four corner columns, and
                    // glass replaces planks at y 2, x 2 or 4, on both z faces.
                    boolean wall = x == 0 || z == 0 || x == 6 || z == 5;
                    boolean corner = (x == 0 || x == 6) && (z == 0 || z == 5);
                    if (y == 0) {
                        hut.set(x, y, z, planks);
                    } else if (y <= 3) {
                        if (corner) hut.set(x, y, z, log);
                        else if (wall) {
                            boolean window = y == 2 && (x == 2 || x == 4) && (z == 0 || z == 5);
                            hut.set(x, y, z, window ? glass : planks);
                        } else hut.set(x, y, z, air);
                    } else {
                        // Двускатная крыша.
                        int inset = y - 4;
                        // Layer 4 (inset 0) is a full slab over z 0..5. Layer 5 (inset 1) covers
                        // only z 1..4, so its z 0 and z 5 rows stay -1.
                        if (z >= inset && z <= 5 - inset) {
                            hut.set(x, y, z, Blocks.field_150336_V.func_176223_P());
                        }
                    }
                }
            }
        }
        // The doorway is cut into the finished z = 0 wall after the loop, so it replaces planks.
        hut.set(3, 1, 0, air);
        hut.set(3, 2, 0, air);
        // Places the same state as lamp inside the hut, one cell in from the back wall at z 5.
        hut.set(3, 2, 4, Blocks.field_150426_aN.func_176223_P());
        out.add(hut.s);

        return out;
    }
}
