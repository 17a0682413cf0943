/*
 * Holds the saved state of one electric block and keeps it in step between disk, server and
 * clients. On the server, each loaded instance joins a weakly held shared set when it loads and
 * leaves it when it is invalidated or its chunk unloads. The save writer produces the NBT tag used
 * for disk saves, the chunk update tag and the update packet, so all three carry the same data.
 * Reading goes through one method for both disk loads and client packets. When the lit flag
 * changes, the block is re-rendered and its light recomputed.
 */
package com.drararia.electric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/**
 * Общий TileEntity электро-блоков: конкретный тип блока задаётся метой
 * ({@link #type()}). Здесь живёт всё сохраняемое состояние: энергия, выходы,
 * режим, топливо, лейбл.
 */
public class TileElectric extends TileEntity {

    /** Все загруженные на сервере электро-TE. */
    static final Set<TileElectric> LOADED =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Target block positions; saved under "out" as a flat int array of x, y, z triples.
     */
    public final List<BlockPos> outputs = new ArrayList<>();
    /**
     * Each default below is repeated in readData, so a tag missing that key restores the same
     * value.
     */
    public boolean on = true;
    public long energy;
    public int capacity = 20_000;
    public int rate = 25;
    public int fuel;
    public int interval = 2;
    public int range = 4;
    public String label = "";
    public int in;
    public int out;
    public int demand;
    public boolean lit;

    /**
     * Neither counter is written to or read from NBT, so both start at zero after every load.
     */
    int poweredInputs;
    int inputs;

    /** Индекс типа из меты. */
    public int type() {
        // Only the low four bits of the metadata are used, giving a type index from 0 to 15.
        return func_145832_p() & 0xf;
    }

    @Override
    public void onLoad() {
        // Client-side worlds are skipped, so the shared set only ever holds server instances.
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            LOADED.add(this);
        }
    }

    @Override
    public void func_145843_s() {
        super.func_145843_s();
        // The weak keys would drop unreachable entries anyway; removing here keeps invalidated
        // tiles out of iteration straight away.
        LOADED.remove(this);
    }

    public void onChunkUnload() {
        LOADED.remove(this);
    }

    /** Отметить изменение и отправить обновление блока клиентам (стейт не меняется). */
    public void changed() {
        // Passing the same state as old and new with flag 3 sends the tile update to clients
        // without changing the block.
        func_70296_d();
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            IBlockState st = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_184138_a(field_174879_c, st, st, 3);
        }
    }

    /** Сменить состояние подсветки: пересчёт света, а для типа 11 — оповещение соседей. */
    void setLit(boolean value) {
        if (lit != value) {
            lit = value;
            changed();
            // Recompute light at this position, since the lit flag may change the light level.
            field_145850_b.func_175664_x(field_174879_c);
            // Only type 11 also notifies neighbouring blocks about the change.
            if (type() == 11) {
                field_145850_b.func_175685_c(field_174879_c,
                        field_145850_b.func_180495_p(field_174879_c).func_177230_c(), false);
            }
        }
    }

    @Override
    public void func_145839_a(NBTTagCompound nbt) {
        super.func_145839_a(nbt);
        readData(nbt);
    }

    void readData(NBTTagCompound nbt) {
        // Clearing first matters because this runs again for every client update packet; without
        // it positions would pile up.
        outputs.clear();
        int[] o = nbt.func_74759_k("out");
        // Only whole triples are read; an array of 7 ints gives two positions, and the leftover
        // int is ignored.
        for (int i = 0; i + 2 < o.length; i += 3) {
            outputs.add(new BlockPos(o[i], o[i + 1], o[i + 2]));
        }
        // A missing "on" key counts as switched on.
        on = !nbt.func_74764_b("on") || nbt.func_74767_n("on");
        energy = nbt.func_74763_f("energy");
        capacity = nbt.func_74764_b("cap") ? nbt.func_74762_e("cap") : 20_000;
        rate = nbt.func_74764_b("rate") ? nbt.func_74762_e("rate") : 25;
        fuel = nbt.func_74762_e("fuel");
        interval = nbt.func_74764_b("interval") ? nbt.func_74762_e("interval") : 2;
        range = nbt.func_74764_b("range") ? nbt.func_74762_e("range") : 4;
        label = nbt.func_74779_i("label");
        in = nbt.func_74762_e("in");
        // The output counter is stored under "o", separate from the "out" position array.
        out = nbt.func_74762_e("o");
        // Keep the old value so a client can tell whether the lit state actually changed.
        boolean wasLit = lit;
        lit = nbt.func_74767_n("lit");
        // Client only: when the packet flips the lit state, the block is re-rendered and relit.
        if (field_145850_b != null && field_145850_b.field_72995_K && wasLit != lit) {
            field_145850_b.func_175704_b(field_174879_c, field_174879_c);
            field_145850_b.func_175664_x(field_174879_c);
        }
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound nbt) {
        super.func_189515_b(nbt);
        // Flattens each position into three consecutive ints, which is the layout readData
        // expects.
        int[] o = new int[outputs.size() * 3];
        for (int i = 0; i < outputs.size(); i++) {
            BlockPos p = outputs.get(i);
            o[i * 3] = p.func_177958_n();
            o[i * 3 + 1] = p.func_177956_o();
            o[i * 3 + 2] = p.func_177952_p();
        }
        nbt.func_74783_a("out", o);
        nbt.func_74757_a("on", on);
        nbt.func_74772_a("energy", energy);
        nbt.func_74768_a("cap", capacity);
        nbt.func_74768_a("rate", rate);
        nbt.func_74768_a("fuel", fuel);
        nbt.func_74768_a("interval", interval);
        nbt.func_74768_a("range", range);
        nbt.func_74778_a("label", label);
        nbt.func_74768_a("in", in);
        nbt.func_74768_a("o", out);
        nbt.func_74757_a("lit", lit);
        return nbt;
    }

    @Override
    public NBTTagCompound func_189517_E_() {
        // The chunk update tag is the full save tag, so clients get every saved field.
        return func_189515_b(new NBTTagCompound());
    }

    @Override
    public SPacketUpdateTileEntity func_189518_D_() {
        // The packet carries the full tag; on the client, onDataPacket passes it straight to
        // readData.
        return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
    }

    @Override
    public void onDataPacket(NetworkManager manager, SPacketUpdateTileEntity pkt) {
        readData(pkt.func_148857_g());
    }
}
