package com.drararia.content;

import com.drararia.DraraRia;
import com.drararia.util.DataStore;
import com.drararia.util.NbtFiles;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidRegistry;

/**
 * Свой контент: заранее созданные слоты блоков, предметов и жидкостей и два набора —
 * ДЕЙСТВУЮЩИЙ (по нему работают блоки и его получают игроки) и БУФЕР (его правит
 * ContentScreen). Буфер хранится в {@code <мир>/drararia/content.dat} и применяется
 * кнопкой «Применить» или сам при запуске сервера.
 */
public final class CustomContent {

    /** Блоки {@code cslot_N}; создаются в preInit, регистрируются в ModRegistry2. */
    public static final ContentBlock[] BLOCKS = new ContentBlock[ContentPack.BLOCK_SLOTS];
    /** Предметы {@code citem_N}. */
    public static final ContentItem[] ITEMS = new ContentItem[ContentPack.ITEM_SLOTS];
    /** Жидкости {@code drararia_fluid_N} и их блоки {@code cfluid_N}. */
    public static final ContentFluid[] FLUIDS = new ContentFluid[ContentPack.FLUID_SLOTS];
    /**
     * Index N of each array is slot N, and FLUID_BLOCKS[i] is built from FLUIDS[i].
     */
    public static final ContentFluidBlock[] FLUID_BLOCKS = new ContentFluidBlock[ContentPack.FLUID_SLOTS];

    /**
     * Both start as empty packs, so lookups answer null before load() runs.
     */
    private static ContentPack active = new ContentPack();
    private static ContentPack buffer = new ContentPack();

    private CustomContent() {}

    private static File file() {
        return DataStore.file("content.dat");
    }

    // ------------------------------------------------------------ Слоты

    /** Жидкости со вёдрами; до createBlocks — блоки жидкостей берут их отсюда. */
    public static void registerFluids() {
        for (int i = 0; i < FLUIDS.length; i++) {
            FLUIDS[i] = new ContentFluid(i);
            FluidRegistry.registerFluid(FLUIDS[i]);
            FluidRegistry.addBucketForFluid(FLUIDS[i]);
        }
    }

    /** Все слоты сразу: реестр нельзя менять после старта, меняются только определения. */
    public static void createBlocks() {
        for (int i = 0; i < BLOCKS.length; i++) BLOCKS[i] = new ContentBlock(i);
        for (int i = 0; i < ITEMS.length; i++) ITEMS[i] = new ContentItem(i);
        // registerFluids must run first, or each fluid block is built from a null fluid.
        for (int i = 0; i < FLUID_BLOCKS.length; i++) FLUID_BLOCKS[i] = new ContentFluidBlock(FLUIDS[i], i);
    }

    // ------------------------------------------------------------ Наборы

    /** Набор, по которому работает игра. */
    public static ContentPack active() {
        return active;
    }

    /** Ставит действующий набор (клиент — с сервера или из кэша). */
    public static void setActive(ContentPack p) {
        active = p;
        // Fluid properties follow the pack on every call, whichever side sets it.
        applyFluids();
    }

    /** Набор, который правит редактор. */
    public static ContentPack buffer() {
        return buffer;
    }

    @Nullable
    public static ContentPack.BlockDef blockDef(int slot) {
        return active.block(slot);
    }

    @Nullable
    public static ContentPack.ItemDef itemDef(int slot) {
        return active.item(slot);
    }

    @Nullable
    public static ContentPack.FluidDef fluidDef(int slot) {
        return active.fluid(slot);
    }

    /** Состояние блока слота; null — в действующем наборе такого блока нет. */
    @Nullable
    public static IBlockState blockState(int slot) {
        // A block object exists for every slot; only a definition in the active pack makes it
        // count.
        return active.block(slot) == null ? null : BLOCKS[slot].func_176223_P();
    }

    /** При запуске сервера: буфер с диска сразу становится действующим. */
    public static void load() {
        NBTTagCompound t = NbtFiles.read(file());
        // When the read gives null, the buffer, and so the active pack, starts empty.
        buffer = t == null ? new ContentPack() : ContentPack.read(t);
        // Active and buffer are separate copies, so editing the buffer's definitions and maps
        // leaves the game unchanged until applyNow.
        setActive(buffer.copy());
        DraraRia.LOG.info("Свой контент: блоков {}, предметов {}, жидкостей {}, текстур {}, моделей {}",
                buffer.blocks.size(), buffer.items.size(), buffer.fluids.size(),
                buffer.textures.size(), buffer.models.size());
    }

    public static void saveBuffer() {
        NbtFiles.write(file(), buffer.write());
    }

    /** Сколько определений, текстур и моделей в буфере отличается от действующих. */
    public static int pendingChanges() {
        Map<String, Object> a = buffer.entries();
        Map<String, Object> b = active.entries();
        Set<String> keys = new HashSet<>(a.keySet());
        keys.addAll(b.keySet());
        int n = 0;
        // Each key counts once, whether it was added, removed or changed. One edited texture plus
        // one removed block gives 2.
        for (String k : keys) if (!Objects.equals(a.get(k), b.get(k))) n++;
        return n;
    }

    /** Буфер становится действующим, игроки получают его сразу. */
    public static void applyNow() {
        setActive(buffer.copy());
        // The active pack is replaced first, so every player receives the new one.
        ContentNet.sendAll();
    }

    /** Буфер возвращается к действующему набору. */
    public static void discard() {
        buffer = active.copy();
        // The reverted buffer is written at once, so it survives a restart.
        saveBuffer();
    }

    /** Свойства жидкостей из определений; без определения жидкость остаётся как создана. */
    private static void applyFluids() {
        for (ContentPack.FluidDef d : active.fluids) {
            // Definitions with a slot out of range, or set before registerFluids has filled
            // FLUIDS, are skipped.
            if (d.slot < 0 || d.slot >= FLUIDS.length || FLUIDS[d.slot] == null) continue;
            FLUIDS[d.slot].setLuminosity(d.luminosity);
            FLUIDS[d.slot].setDensity(d.density);
            FLUIDS[d.slot].setViscosity(d.viscosity);
            FLUIDS[d.slot].setTemperature(d.temperature);
        }
    }
}
