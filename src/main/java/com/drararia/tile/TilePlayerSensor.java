/*
 * Every 10 server ticks, counts the living, non-spectator players within a radius of the block's
 * centre who pass an optional role filter. The count or the nearest distance becomes a 0 to 15
 * output according to the mode. When the output changes it is stored and neighbouring blocks are
 * notified. Setter changes are marked as unsaved and round-trip through the block's saved data,
 * along with the last output.
 */
package com.drararia.tile;

import com.drararia.role.RoleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.AxisAlignedBB;

/**
 * Watches for players in a radius and emits a redstone signal.
 * The output level is recomputed every 10 ticks.
 */
public class TilePlayerSensor extends TileEntity implements ITickable {
    private int radius = 4;
    private String mode = "any"; // any | count | distance
    private final List<String> roles = new ArrayList<>(); // player must hold ≥1; empty = any
    private boolean invert; // count only players that hold none of the roles
    private UUID owner;
    private int output; // 0 = no signal
    private int timer;

    @Override
    public void func_73660_a() {
        if (field_145850_b == null || field_145850_b.field_72995_K) return;
        // The timer is not saved, so the 10-tick phase restarts after a reload.
        if (++timer % 10 != 0) return;
        int next = compute();
        // Only a changed level is stored and announced, so continuous presence causes no repeated
        // neighbour updates.
        if (next != output) {
            output = next;
            func_70296_d();
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_175685_c(field_174879_c, state.func_177230_c(), false);
        }
    }

    private int compute() {
        // The search box extends radius blocks around the block, and the distance check below
        // trims its corners to a sphere.
        AxisAlignedBB box = new AxisAlignedBB(field_174879_c).func_186662_g(radius);
        List<EntityPlayer> players = field_145850_b.func_72872_a(EntityPlayer.class, box);
        int count = 0;
        double best = Double.MAX_VALUE;
        for (EntityPlayer p : players) {
            if (p.func_175149_v() || !p.func_70089_S()) continue;
            if (!roles.isEmpty()) {
                // invert flips the gate: only players lacking the roles are counted
                boolean has = RoleManager.hasAny(p, roles);
                // Without invert, players holding none of the listed roles are skipped; with
                // invert, players holding any of them are skipped.
                if (invert == has) continue;
            }
            double d = Math.sqrt(p.func_70092_e(field_174879_c.func_177958_n() + 0.5, field_174879_c.func_177956_o() + 0.5, field_174879_c.func_177952_p() + 0.5));
            // Distance is measured from the block centre, and players beyond radius + 0.5 are
            // dropped, e.g. radius 4 allows up to 4.5.
            if (d > radius + 0.5) continue;
            count++;
            best = Math.min(best, d);
        }
        if (count == 0) return 0;
        if ("count".equals(mode)) return Math.min(15, count);
        if ("distance".equals(mode)) {
            // Nearer players give more power. With radius 4, a nearest player at 2 gives round(15
            // × 0.6) = 9, and one at 4.5 gives round(1.5) = 2. The result never drops below 1.
            return Math.max(1, Math.min(15, (int) Math.round(15.0 * (1.0 - best / (radius + 1.0)))));
        }
        return 15; // any
    }

    public int getOutput() { return output; }
    public int getRadius() { return radius; }
    /**
     * Radius is clamped to 1..16, e.g. 20 becomes 16; values loaded from data are not clamped.
     */
    public void setRadius(int r) { this.radius = Math.max(1, Math.min(16, r)); func_70296_d(); }
    public String getMode() { return mode; }
    public void nextMode() {
        // Cycles any → count → distance → any, and any other stored mode moves to any.
        mode = "any".equals(mode) ? "count" : "count".equals(mode) ? "distance" : "any";
        func_70296_d();
    }

    public List<String> getRoles() { return roles; }
    public void toggleRole(String role) {
        // Roles are lowercased before the toggle, so "Guard" and "guard" are the same entry. Roles
        // loaded from data are used exactly as stored.
        String r = role.toLowerCase(Locale.ROOT);
        if (!roles.remove(r)) roles.add(r);
        func_70296_d();
    }

    public boolean isInvert() { return invert; }
    public void setInvert(boolean invert) { this.invert = invert; func_70296_d(); }

    public UUID getOwner() { return owner; }
    public void setOwner(UUID owner) { this.owner = owner; func_70296_d(); }

    @Override
    public void func_145839_a(NBTTagCompound nbt) {
        super.func_145839_a(nbt);
        radius = nbt.func_74764_b("radius") ? nbt.func_74762_e("radius") : 4;
        mode = nbt.func_74764_b("mode") ? nbt.func_74779_i("mode") : "any";
        invert = nbt.func_74767_n("invert");
        output = nbt.func_74762_e("output");
        owner = nbt.func_186855_b("owner") ? nbt.func_186857_a("owner") : null;
        roles.clear();
        NBTTagList list = nbt.func_150295_c("roles", 8);
        for (int i = 0; i < list.func_74745_c(); i++) roles.add(list.func_150307_f(i));
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound nbt) {
        super.func_189515_b(nbt);
        nbt.func_74768_a("radius", radius);
        nbt.func_74778_a("mode", mode);
        nbt.func_74757_a("invert", invert);
        nbt.func_74768_a("output", output);
        if (owner != null) nbt.func_186854_a("owner", owner);
        NBTTagList list = new NBTTagList();
        for (String r : roles) list.func_74742_a(new NBTTagString(r));
        nbt.func_74782_a("roles", list);
        return nbt;
    }
}
