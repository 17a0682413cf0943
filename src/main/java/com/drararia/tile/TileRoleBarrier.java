/*
 * Keeps a barrier block's role list and invert flag, and answers whether a given player may pass
 * through. setInvert, toggleRole and copyFrom all end in changed(), which calls func_70296_d.
 * Where field_72995_K is false, changed() also calls func_184138_a with the same state as old and
 * new and flag 3. readSettings and writeSettings are shared by the save path, the update tag and
 * the update packet, so all three carry the same "roles" list and "invert" flag.
 */
package com.drararia.tile;

import com.drararia.role.RoleManager;
import com.drararia.util.Perms;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;

/** Настройки заборного паттерна: с какими ролями можно (и нельзя) проходить сквозь блок. */
public class TileRoleBarrier extends TileEntity {

    /**
     * toggleRole lowercases entries, but readSettings and copyFrom add them as given. getRoles
     * hands out this live list, so edits made through it skip changed().
     */
    private final List<String> roles = new ArrayList<>();
    /** false = пускать только с перечисленными ролями, true = блокировать их (пускать остальных). */
    private boolean invert;

    public List<String> getRoles() { return roles; }

    public boolean isInvert() { return invert; }

    public void setInvert(boolean invert) {
        this.invert = invert;
        changed();
    }

    public void toggleRole(String role) {
        // Lowercasing with Locale.ROOT makes "Guard" and "guard" one entry. remove returns false
        // when the role is absent, so the same call then adds it, and calling twice restores the
        // list.
        role = role.toLowerCase(Locale.ROOT);
        if (!roles.remove(role)) roles.add(role);
        changed();
    }

    public void copyFrom(TileRoleBarrier other) {
        roles.clear();
        roles.addAll(other.roles);
        invert = other.invert;
        changed();
    }

    /** Может ли игрок сейчас пройти сквозь блок. Операторы — всегда. */
    public boolean canPass(EntityPlayer player) {
        if (player == null) return false;
        // When field_72995_K is true, the cached RoleManager.clientAdmin flag stands in for
        // Perms.isAdmin. A null field_70170_p falls through to Perms.isAdmin.
        boolean admin = player.field_70170_p != null && player.field_70170_p.field_72995_K
                ? RoleManager.clientAdmin
                : Perms.isAdmin(player);
        if (admin) return true;
        boolean has = RoleManager.hasAny(player, roles);
        // invert flips the RoleManager.hasAny answer: with invert false only holders of a listed
        // role pass, and with invert true only players holding none of them pass.
        return invert ? !has : has;
    }

    private void changed() {
        func_70296_d();
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_184138_a(field_174879_c, state, state, 3);
        }
    }

    @Override
    public void func_145839_a(NBTTagCompound nbt) {
        super.func_145839_a(nbt);
        readSettings(nbt);
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound nbt) {
        super.func_189515_b(nbt);
        writeSettings(nbt);
        return nbt;
    }

    private void readSettings(NBTTagCompound nbt) {
        roles.clear();
        // Tag type 8 is the NBT string type. Empty strings are skipped, so a blank entry never
        // becomes a role.
        NBTTagList list = nbt.func_150295_c("roles", 8);
        for (int i = 0; i < list.func_74745_c(); i++) {
            String r = list.func_150307_f(i);
            if (!r.isEmpty()) roles.add(r);
        }
        invert = nbt.func_74767_n("invert");
    }

    private void writeSettings(NBTTagCompound nbt) {
        NBTTagList list = new NBTTagList();
        for (String r : roles) list.func_74742_a(new NBTTagString(r));
        nbt.func_74782_a("roles", list);
        nbt.func_74757_a("invert", invert);
    }

    @Override
    public NBTTagCompound func_189517_E_() {
        NBTTagCompound nbt = super.func_189517_E_();
        writeSettings(nbt);
        return nbt;
    }

    @Override
    public void handleUpdateTag(NBTTagCompound tag) {
        super.handleUpdateTag(tag);
        readSettings(tag);
    }

    @Override
    public SPacketUpdateTileEntity func_189518_D_() {
        // The packet carries the full settings from func_189517_E_, so onDataPacket can rebuild
        // the state with readSettings alone.
        return new SPacketUpdateTileEntity(field_174879_c, 7, func_189517_E_());
    }

    @Override
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity pkt) {
        readSettings(pkt.func_148857_g());
    }
}
