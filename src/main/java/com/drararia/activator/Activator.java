package com.drararia.activator;

import net.minecraft.util.math.BlockPos;

/**
 * Связь блока (кнопки или рычага) с названием и командой, которая выполняется
 * от имени сервера при нажатии/переключении.
 * Частые повторные нажатия отсекаются в менеджере.
 */
public class Activator {
    public String name = "";
    public int dim;
    public int x;
    public int y;
    public int z;
    public String command = "";
    public String creator = "";
    public long created;
    public long uses;

    public Activator() {
    }

    /**
     * Stores the position as plain ints so the record serialises to JSON; the creation time is
     * taken here, and a null creator becomes "".
     */
    public Activator(String name, int dim, BlockPos pos, String creator) {
        this.name = name;
        this.dim = dim;
        this.x = pos.func_177958_n();
        this.y = pos.func_177956_o();
        this.z = pos.func_177952_p();
        this.creator = creator == null ? "" : creator;
        this.created = System.currentTimeMillis();
    }

    public BlockPos pos() {
        return new BlockPos(x, y, z);
    }

    /**
     * Lookup key for BY_POS and part of the throttle key; dimension 0 at (10, 64, -3) gives
     * "0:10:64:-3".
     */
    public String key() {
        return key(dim, x, y, z);
    }

    public static String key(int dim, int x, int y, int z) {
        return dim + ":" + x + ":" + y + ":" + z;
    }
}
