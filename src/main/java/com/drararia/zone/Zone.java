package com.drararia.zone;

import net.minecraft.util.math.BlockPos;

/**
 * An axis-aligned zone box with a type, "danger" or "silent".
 */
public class Zone {

    public static final String DANGER = "danger";
    public static final String SILENT = "silent";

    public int id;
    public String type = DANGER;
    public int dim;
    /**
     * The two corner bounds are inclusive. contains and the size methods depend on min <= max,
     * which setCorners guarantees.
     */
    public int minX, minY, minZ, maxX, maxY, maxZ;             // stored normalised min<=max
    public String name = "";                                   // optional display name
    public String creator = "";
    public long created;

    public Zone() {}

    public Zone(int id, String type, int dim, BlockPos a, BlockPos b) {
        this.id = id;
        this.type = type;
        this.dim = dim;
        setCorners(a, b);
        // Creation time is set only by this constructor. The no-argument form leaves it at 0.
        this.created = System.currentTimeMillis();
    }

    public void setCorners(BlockPos a, BlockPos b) {
        minX = Math.min(a.func_177958_n(), b.func_177958_n());
        minY = Math.min(a.func_177956_o(), b.func_177956_o());
        minZ = Math.min(a.func_177952_p(), b.func_177952_p());
        maxX = Math.max(a.func_177958_n(), b.func_177958_n());
        maxY = Math.max(a.func_177956_o(), b.func_177956_o());
        maxZ = Math.max(a.func_177952_p(), b.func_177952_p());
    }

    /** True for every type other than "silent". */
    public boolean isDanger() { return !SILENT.equals(type); }

    public boolean contains(int dimension, BlockPos pos) {
        return dimension == dim
                && pos.func_177958_n() >= minX && pos.func_177958_n() <= maxX
                && pos.func_177956_o() >= minY && pos.func_177956_o() <= maxY
                && pos.func_177952_p() >= minZ && pos.func_177952_p() <= maxZ;
    }

    /**
     * True when {@code pos} is inside the box grown by {@code margin} blocks on every
     * side.
     */
    public boolean containsNear(int dimension, BlockPos pos, int margin) {
        return dimension == dim
                && pos.func_177958_n() >= minX - margin && pos.func_177958_n() <= maxX + margin
                && pos.func_177956_o() >= minY - margin && pos.func_177956_o() <= maxY + margin
                && pos.func_177952_p() >= minZ - margin && pos.func_177952_p() <= maxZ + margin;
    }

    /**
     * Horizontal (XZ) distance in blocks from ({@code x}, {@code z}) to the zone's
     * footprint; 0 when inside it.
     */
    public double distanceTo(double x, double z) {
        // The footprint is treated as spanning from minX to maxX + 1 so that the far edge of the
        // last block counts. For example, with minX 0 and maxX 4, x = 7 gives dx 2, and x = 4.9
        // gives dx 0.
        double dx = x < minX ? minX - x : x > maxX + 1 ? x - maxX - 1.0 : 0;
        double dz = z < minZ ? minZ - z : z > maxZ + 1 ? z - maxZ - 1.0 : 0;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Per-axis spans (inclusive corners). */
    public int sizeX() { return maxX - minX + 1; }
    public int sizeY() { return maxY - minY + 1; }
    public int sizeZ() { return maxZ - minZ + 1; }

    /** Number of blocks inside the box. */
    public long volume() { return (long) sizeX() * sizeY() * sizeZ(); }

    /** Human-readable type label. */
    public String typeTitle() {
        return isDanger() ? "BLOCK DESTROY DANGER" : "BLOCK DESTROY";
    }

    public String describe() {
        // The name is shown only when it is non-empty. A null name would throw here.
        return "#" + id + (name.isEmpty() ? "" : " «" + name + "»") + " " + typeTitle()
                + " (" + minX + " " + minY + " " + minZ + ") — ("
                + maxX + " " + maxY + " " + maxZ + "), " + sizeX() + "×" + sizeY() + "×" + sizeZ();
    }
}
