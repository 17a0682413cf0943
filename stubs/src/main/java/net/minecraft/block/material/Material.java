// Stand-in for Minecraft 1.12.2's Material: only what the mod calls.
package net.minecraft.block.material;

public class Material {
    public static final Material field_151579_a = new Material("air", false, false, false, true);
    public static final Material field_151576_e = new Material("rock", false, true, true, false);
    public static final Material field_151575_d = new Material("wood", false, true, true, false);
    public static final Material field_151573_f = new Material("iron", false, true, true, false);
    public static final Material field_151586_h = new Material("water", true, false, false, true);
    public static final Material field_151587_i = new Material("lava", true, false, false, true);
    public static final Material field_151581_o = new Material("fire", false, false, false, true);
    public static final Material field_151567_E = new Material("portal", false, false, false, false);
    /**
     * Web blocks movement here, whereas Minecraft's web material reports that it does not.
     */
    public static final Material field_151569_G = new Material("web", false, false, true, false);
    public static final Material field_151570_A = new Material("cactus", false, true, true, false);
    public static final Material field_175972_I = new Material("barrier", false, true, true, false);

    private final String name;
    private final boolean liquid;
    private final boolean solid;
    private final boolean blocksMovement;
    private final boolean replaceable;

    /**
     * Unlike Minecraft's, this carries no map colour, flammability, tool requirement or push
     * reaction, only these four flags.
     */
    public Material(String name, boolean liquid, boolean solid, boolean blocksMovement, boolean replaceable) {
        this.name = name;
        this.liquid = liquid;
        this.solid = solid;
        this.blocksMovement = blocksMovement;
        this.replaceable = replaceable;
    }

    /** Liquid (water, lava). */
    public boolean func_76224_d() {
        return liquid;
    }

    /** Solid. */
    public boolean func_76220_a() {
        return solid;
    }

    /** Blocks movement. */
    public boolean func_76230_c() {
        return blocksMovement;
    }

    /** Can be replaced by placing a block. */
    public boolean isReplaceable() {
        return replaceable;
    }

    @Override
    public String toString() {
        return name;
    }
}
