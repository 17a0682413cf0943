// Stand-in for Minecraft 1.12.2's PlayerCapabilities: only what the mod calls.
package net.minecraft.entity.player;

import net.minecraft.nbt.NBTTagCompound;

public class PlayerCapabilities {
    /** No damage taken. */
    public boolean field_75102_a;
    /** Flying now. */
    public boolean field_75100_b;
    /** May fly. */
    public boolean field_75101_c;
    /** Creative mode. */
    public boolean field_75098_d;
    /** May place and break blocks. */
    public boolean field_75099_e = true;

    void write(NBTTagCompound tag) {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74757_a("invulnerable", field_75102_a);
        t.func_74757_a("flying", field_75100_b);
        t.func_74757_a("mayfly", field_75101_c);
        t.func_74757_a("instabuild", field_75098_d);
        t.func_74757_a("mayBuild", field_75099_e);
        // Minecraft also writes flySpeed and walkSpeed.
        tag.func_74782_a("abilities", t);
    }

    void read(NBTTagCompound tag) {
        if (!tag.func_150297_b("abilities", 10)) return;
        NBTTagCompound t = tag.func_74775_l("abilities");
        field_75102_a = t.func_74767_n("invulnerable");
        field_75100_b = t.func_74767_n("flying");
        field_75101_c = t.func_74767_n("mayfly");
        field_75098_d = t.func_74767_n("instabuild");
        // A missing mayBuild key gives false here; Minecraft leaves the current value.
        field_75099_e = t.func_74767_n("mayBuild");
    }

    @Override
    public String toString() {
        return "{invulnerable=" + field_75102_a + ", flying=" + field_75100_b + ", mayfly=" + field_75101_c
                + ", instabuild=" + field_75098_d + ", mayBuild=" + field_75099_e + "}";
    }
}
