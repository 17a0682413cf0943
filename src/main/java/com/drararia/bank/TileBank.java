/*
 * Stores a bank terminal's owner UUID string, owner display name, free-text label and bank id, and
 * persists all four under matching NBT keys. Each setter normalises its input and then flags the
 * tile entity for saving. isOwner and ownerId both work from the stored UUID string.
 */
package com.drararia.bank;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;

/**
 * Блочная сущность банкомата: хранит владельца, подпись и привязанный банк.
 * Всё сохраняется в NBT сущности.
 */
public class TileBank extends TileEntity {

    /**
     * Holds the UUID as a string. An empty value means no owner, and both isOwner and ownerId rely
     * on that.
     */
    private String owner = "";
    private String ownerName = "";
    /**
     * Произвольная подпись банкомата.
     * Не влияет на идентификацию/владение — это просто текст.
     */
    private String label = "Банкомат";
    private String bank = "server";

    public String getBank() { return bank; }

    public void setBank(String bank) {
        // A null or empty id falls back to "server", so setBank("") stores "server" and bank is
        // never left empty by this setter.
        this.bank = bank == null || bank.isEmpty() ? "server" : bank;
        func_70296_d();
    }

    public void setOwner(EntityPlayer p) {
        owner = p.func_110124_au().toString();
        ownerName = p.func_70005_c_();
        func_70296_d();
    }

    public boolean isOwner(EntityPlayer p) {
        // The check compares string forms, so an unowned tile (owner "") never matches any player.
        return p != null && owner.equals(p.func_110124_au().toString());
    }

    public String getOwnerName() { return ownerName; }

    public String getLabel() { return label; }

    public void setLabel(String label) {
        // The text is trimmed first: "  ATM  " is stored as "ATM", and a blank or all-space label
        // reverts to the default.
        this.label = label == null || label.trim().isEmpty() ? "Банкомат" : label.trim();
        func_70296_d();
    }

    public UUID ownerId() {
        // Returns null both for an unowned tile and for a stored string that is not a valid UUID.
        try { return owner.isEmpty() ? null : UUID.fromString(owner); }
        catch (IllegalArgumentException e) { return null; }
    }

    @Override
    public void func_145839_a(NBTTagCompound c) {
        super.func_145839_a(c);
        owner = c.func_74779_i("owner");
        ownerName = c.func_74779_i("ownerName");
        // A missing label or bank key falls back to the same defaults the setters use.
        label = c.func_74764_b("label") ? c.func_74779_i("label") : "Банкомат";
        bank = c.func_74764_b("bank") ? c.func_74779_i("bank") : "server";
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound c) {
        super.func_189515_b(c);
        c.func_74778_a("owner", owner);
        c.func_74778_a("ownerName", ownerName);
        c.func_74778_a("label", label);
        c.func_74778_a("bank", bank);
        return c;
    }
}
