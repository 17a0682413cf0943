/*
 * Loads subworld template chunks from a stored layer instead of from this loader's own region
 * directory. `readNbt` reads the raw compound for one layer version, upgrades it with the
 * `DataFixer` and applies that layer's registry remap if it has one. `build` turns the finished
 * compound into a `Chunk`, loads its entities and posts the load event. `load` chains the two, and
 * returns null if either stage finds nothing or fails.
 */
package com.drararia.subworld;

import com.drararia.DraraRia;

import java.io.File;

import javax.annotation.Nullable;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.datafix.DataFixer;
import net.minecraft.util.datafix.FixTypes;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.ChunkDataEvent;

/**
 * Загрузка чанков из слоёв шаблона подмира. NBT прогоняется через DataFixer
 * и, если у слоя есть ремап реестра, через SubworldLayers.applyRemap.
 */
public class TemplateChunkLoader extends AnvilChunkLoader {

    /**
     * Kept here so that `readNbt` can upgrade NBT it reads itself from layer files.
     */
    private final DataFixer fixer;

    public TemplateChunkLoader(File baseDir, DataFixer fixer) {
        super(baseDir, fixer);
        this.fixer = fixer;
    }

    /** Сырой NBT чанка из слоя — с догоном версий и ремапом реестра. */
    @Nullable public NBTTagCompound readNbt(String subworld, int version, int x, int z) {
        File dir = SubworldLayers.layerDir(subworld, version);
        try {
            NBTTagCompound nbt = LayerRegions.read(dir, x, z);
            if (nbt == null) return null;
            // Fixing comes before the remap, so the remap always works on a compound in the
            // current format.
            nbt = fixer.func_188257_a(FixTypes.CHUNK, nbt);
            SubworldLayers.Remap remap = SubworldLayers.remap(subworld, version);
            // The remap runs only when `Level` is a compound (NBT type 10). A chunk without one is
            // returned unmapped.
            if (remap != null && nbt.func_150297_b("Level", 10))
                SubworldLayers.applyRemap(nbt.func_74775_l("Level"), remap);
            return nbt;
        } catch (Exception e) {
            DraraRia.LOG.error("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0447\u0430\u043d\u043a {} {} \u0438\u0437 \u0441\u043b\u043e\u044f {} \u043f\u043e\u0434\u043c\u0438\u0440\u0430 {}",
                    x, z, version, subworld, e);
            return null;
        }
    }

    /** Собирает Chunk из готового NBT, загружает сущности и шлёт ChunkDataEvent.Load. */
    @Nullable
    public Chunk build(World world, int x, int z, NBTTagCompound nbt) {
        Chunk chunk;
        try {
            // A null result means the chunk data was rejected. `build` then returns null and posts
            // no event.
            Object[] data = this.checkedReadChunkFromNBT__Async(world, x, z, nbt);
            if (data == null) return null;
            chunk = (Chunk) data[0];
            NBTTagCompound level = nbt.func_74775_l("Level");
            // Entities come from the same `Level` compound once the chunk object exists, since
            // they are added into that chunk.
            this.loadEntities(world, level, chunk);
        } catch (Exception e) {
            DraraRia.LOG.error("\u041f\u043e\u0432\u0440\u0435\u0436\u0434\u0451\u043d\u043d\u044b\u0439 \u0447\u0430\u043d\u043a {} {} \u0432 \u0441\u043b\u043e\u0435 \u0448\u0430\u0431\u043b\u043e\u043d\u0430 \u2014 \u0431\u0443\u0434\u0435\u0442 \u043e\u0431\u044b\u0447\u043d\u0430\u044f \u0433\u0435\u043d\u0435\u0440\u0430\u0446\u0438\u044f", x, z, e);
            return null;
        }
        // The event is posted outside the try, only for a chunk that built successfully. Listeners
        // such as `TemplateEdits.onChunkLoad` therefore see the full NBT, and their exceptions are
        // not turned into a null chunk.
        MinecraftForge.EVENT_BUS.post(new ChunkDataEvent.Load(chunk, nbt));
        return chunk;
    }

    @Nullable
    public Chunk load(World world, String subworld, int version, int x, int z) {
        NBTTagCompound nbt = readNbt(subworld, version, x, z);
        return nbt == null ? null : build(world, x, z, nbt);
    }
}
