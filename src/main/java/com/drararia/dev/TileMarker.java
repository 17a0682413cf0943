/*
 * Holds a marker block's name, free-form data string and yaw, saved in NBT and sent in full to
 * clients through the update tag and packet. On the server, a marker whose block metadata is 13
 * plays an ambient sound every 100 ticks, taking the sound id and an optional volume from `data`,
 * while a player is within 24 blocks. `changed()` must be called after editing fields so the
 * update reaches clients.
 */
package com.drararia.dev;

import com.drararia.util.PlayerUtil;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ITickable;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/**
 * Маркер: имя, данные и поворот лежат в NBT блока и синхронизируются с клиентом.
 */
public class TileMarker extends TileEntity implements ITickable {

    public String name = "";
    public String data = "";   // для маркера звука — «id_звука [громкость]»
    public float yaw;
    /**
     * Counts only while the sound conditions hold, because the increment sits after the metadata
     * and data tests.
     */
    private int timer;

    @Override
    public void func_73660_a() {
        if (field_145850_b == null || field_145850_b.field_72995_K) return;
        // метаданные 13 — источник звука: каждые 100 тиков звук из data, только если кто-то поблизости
        if (func_145832_p() == 13 && !data.isEmpty() && ++timer % 100 == 0) {
            // Splits on whitespace. For example, "id 0.5" yields a volume of 0.5, and an
            // unparsable volume falls back to 1.
            String[] x = data.trim().split("\\s+");
            SoundEvent s;
            try {
                // An id that `ResourceLocation` rejects, or one not in the registry, leaves `s`
                // null and the tick plays nothing.
                s = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(x[0]));
            } catch (Exception e) {
                s = null;
            }
            if (s != null && field_145850_b.func_184137_a(field_174879_c.func_177958_n() + 0.5,
                    field_174879_c.func_177956_o() + 0.5, field_174879_c.func_177952_p() + 0.5, 24, false) != null) {
                float vol = x.length > 1 ? parse(x[1], 1f) : 1f;
                // A null player means the sound is sent to every nearby client.
                field_145850_b.func_184133_a(null, field_174879_c, s, SoundCategory.AMBIENT, vol, 1f);
            }
        }
    }

    /**
     * Returns `def` for text that `Float.parseFloat` cannot read.
     */
    private static float parse(String s, float def) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Marks the chunk for saving and, on the server, sends a block update that carries the new NBT
     * to clients.
     */
    public void changed() {
        func_70296_d();
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            IBlockState st = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_184138_a(field_174879_c, st, st, 3);
        }
    }

    @Override
    public void func_145839_a(NBTTagCompound nbt) {
        super.func_145839_a(nbt);
        read(nbt);
    }

    private void read(NBTTagCompound nbt) {
        name = nbt.func_74779_i("name");
        data = nbt.func_74779_i("data");
        yaw = nbt.func_74760_g("yaw");
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound nbt) {
        super.func_189515_b(nbt);
        nbt.func_74778_a("name", name);
        nbt.func_74778_a("data", data);
        nbt.func_74776_a("yaw", yaw);
        return nbt;
    }

    @Override
    public NBTTagCompound func_189517_E_() {
        return func_189515_b(new NBTTagCompound());
    }

    @Nullable
    @Override
    public SPacketUpdateTileEntity func_189518_D_() {
        return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
    }

    @Override
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity pkt) {
        // Reads only the marker fields from the packet's NBT.
        read(pkt.func_148857_g());
    }

    /** Есть ли поблизости хоть один игрок. */
    public static boolean isPlayerNear(TileMarker t, double r) {
        // Walks every online player and keeps those in this tile's world. The distance test is
        // strict, so a player exactly `r` away is not counted.
        for (EntityPlayerMP p : PlayerUtil.allOnline())
            if (p.field_70170_p == t.field_145850_b && p.func_174818_b(t.field_174879_c) < r * r) return true;
        return false;
    }
}
