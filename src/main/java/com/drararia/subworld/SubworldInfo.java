package com.drararia.subworld;

import com.drararia.DraraRia;
import com.drararia.util.NbtFiles;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameRules;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.storage.DerivedWorldInfo;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

/** Собирает свой {@link WorldInfo} для измерения подмира: тип, генератор,
 *  сид, правила и точку возрождения. */
public final class SubworldInfo {

    public static final String FILE = "drararia_level.dat";

    private SubworldInfo() {}

    /** Поле {@code World.worldInfo}, ищется по SRG-имени. */
    private static Field worldInfoField;
    private static Field field() {
        if (worldInfoField == null) {
            // Looked up once and cached; the SRG name is used so the lookup works in both
            // development and production mappings.
            worldInfoField = ObfuscationReflectionHelper.findField(World.class, "field_72986_A");
        }
        return worldInfoField;
    }

    /** Подставляет свой WorldInfo в измерение подмира через рефлексию.
     *  {@code false} — не вышло, измерение остаётся с прежним WorldInfo. */
    public static boolean install(World world, WorldInfo info) {
        // Swaps the field on this one World only; a failed swap is logged and the caller gets
        // false to decide what to do next.
        try { field().set(world, info); return true; }
        catch (Exception e) {
            DraraRia.LOG.error("Не удалось поставить свой WorldInfo измерению подмира — будет общий с основным миром", e);
            return false;
        }
    }

    public static WorldType worldType(Subworld sw) {
        if ("flat".equals(sw.type)) return WorldType.field_77138_c;
        // Any type other than "flat" or "normal" falls back to the default world type, so a
        // user-set worldType is honoured only for "normal".
        if (!"normal".equals(sw.type)) return WorldType.field_77137_b;
        WorldType t = WorldType.func_77130_a(sw.worldType);
        // An unknown worldType name yields null from the lookup, which also falls back to the
        // default type.
        return t == null ? WorldType.field_77137_b : t;
    }

    /** Настройки генератора; для плоского мира без своих — строка по умолчанию. */
    public static String generatorOptions(Subworld sw) {
        if ("flat".equals(sw.type)) {
            // A blank or whitespace-only string counts as no options; custom options are trimmed
            // before use.
            return sw.generatorOptions == null || sw.generatorOptions.trim().isEmpty()
                ? "3;minecraft:bedrock,2*minecraft:dirt,minecraft:grass;1;village"
                : sw.generatorOptions.trim();
        }
        return sw.generatorOptions == null ? "" : sw.generatorOptions;
    }

    /** Читает {@code drararia_level.dat} папки измерения. Если его нет, экземпляр
     *  получает копию уровня шаблона с правилами, сложностью и режимом
     *  основного мира; иначе создаётся свежий уровень. */
    public static WorldInfo loadOrCreate(Subworld sw, SubworldDim d) {
        File f = new File(SubworldRegistry.folderOf(d), FILE);
        NBTTagCompound nbt = NbtFiles.read(f);
        // An existing level file always wins, so later changes to the subworld's type, seed or
        // rules never rewrite a saved level.
        if (nbt != null) return new WorldInfo(nbt);

        if (d.isInstance()) {
            SubworldDim tpl = SubworldRegistry.find(sw.id, "template");
            if (tpl != null) {
                NBTTagCompound tm = NbtFiles.read(new File(
                    SubworldRegistry.folderOf(tpl), FILE));
                if (tm != null) {
                    // GameRules is removed before the WorldInfo is built so the template's rules
                    // do not survive; they are refilled from the main world and then overridden by
                    // the subworld's rules.
                    tm.func_82580_o("GameRules"); // правила берутся у основного мира
                    WorldInfo copy = new WorldInfo(tm);
                    copy.func_76062_a(sw.id); // имя уровня — id подмира
                    WorldInfo mainInfo = overworldInfo();
                    if (mainInfo != null) {
                        GameRules base = mainInfo.func_82574_x();
                        GameRules rules = copy.func_82574_x();
                        // Every rule of the main world is copied over, including rules the
                        // template never set.
                        for (String rule : base.func_82763_b()) rules.func_82764_b(rule, base.func_82767_a(rule));
                        copy.func_176144_a(mainInfo.func_176130_y());
                        copy.func_76060_a(mainInfo.func_76077_q());
                    }
                    // Applied last, so the subworld's own rules beat both the template and the
                    // main world.
                    applyRules(copy, sw.rules);
                    return copy;
                }
            }
        }
        // Also reached when an instance has no template or the template has no level file yet.
        return create(sw);
    }

    /** Свежий уровень подмира с заданными правилами. Без сида подмиру
     *  выдаётся случайный и запоминается. */
    public static WorldInfo create(Subworld sw) {
        // Zero is treated as "no seed"; the random seed is written back and the registry marked
        // dirty so the same seed is reused next time.
        if (sw.seed == 0L) {
            sw.seed = new Random().nextLong();
            SubworldRegistry.markDirty();
        }
        // hardcore наследуем у основного мира.
        WorldInfo mainInfo = overworldInfo();
        boolean hardcore = mainInfo != null && mainInfo.func_76093_s();
        WorldSettings settings = new WorldSettings(sw.seed, GameType.SURVIVAL,
            sw.structures, hardcore, worldType(sw));
        settings.func_82750_a(generatorOptions(sw));
        WorldInfo info = new WorldInfo(settings, sw.id);
        // Точка возрождения: в нижнем мире ниже, чем в остальных.
        info.func_176143_a(new BlockPos(0, "nether".equals(sw.type) ? 64 : 80, 0));
        // Сложность берём у основного мира.
        if (mainInfo != null) info.func_176144_a(mainInfo.func_176130_y());
        applyRules(info, sw.rules);
        return info;
    }

    /** WorldInfo основного мира или {@code null}, если он не загружен. */
    @Nullable
    private static WorldInfo overworldInfo() {
        World main = DimensionManager.getWorld(0);
        return main == null ? null : main.func_72912_H();
    }

    /** Переносит правила подмира в GameRules и WorldInfo: время, погоду,
     *  сохранение инвентаря, мобов, огонь и разрушения мобами. */
    public static void applyRules(WorldInfo info, Subworld.Rules r) {
        GameRules g = info.func_82574_x();

        long fixed = fixedTime(r.time);
        // A negative value means the clock runs; any value from 0 to 23999 stops the cycle and
        // pins the time.
        g.func_82764_b("doDaylightCycle", fixed < 0 ? "true" : "false");
        if (fixed >= 0) info.func_76068_b(fixed);

        String w = r.weather == null ? "cycle" : r.weather;
        g.func_82764_b("doWeatherCycle", "cycle".equals(w) ? "true" : "false");
        // Фиксированную погоду выставляем сразу и надолго.
        if (!"cycle".equals(w)) {
            boolean rain = "rain".equals(w) || "thunder".equals(w);
            info.func_76084_b(rain);
            info.func_76069_a("thunder".equals(w));
            // A counter of 1,000,000 ticks keeps the chosen weather for a long time even if the
            // weather cycle is later turned back on.
            info.func_76080_g(rain ? 1_000_000 : 0);
            info.func_76090_f("thunder".equals(w) ? 1_000_000 : 0);
            // The clear-weather counter is set only when no rain is wanted, so clear skies are
            // kept for the same span.
            info.func_176142_i(rain ? 0 : 1_000_000);
        }

        g.func_82764_b("keepInventory",  Boolean.toString(r.keepInventory));
        g.func_82764_b("doMobSpawning",  Boolean.toString(r.mobs));
        g.func_82764_b("doFireTick",     Boolean.toString(r.fireSpread));
        g.func_82764_b("mobGriefing",    Boolean.toString(r.mobGriefing));
    }

    /** "cycle", пусто или неразборчивое → -1 (время идёт своим ходом), иначе тик дня 0..23999. */
    public static long fixedTime(String time) {
        String t = time == null ? "cycle" : time.trim().toLowerCase(Locale.ROOT);
        switch (t) {
            case "cycle":
            case "":         return -1L;
            case "day":      return 1000L;
            case "noon":     return 6000L;
            case "sunset":   return 12000L;
            case "night":    return 14000L;
            case "midnight": return 18000L;
            default:
                // Numbers wrap into one day, for example 30000 gives 6000 and -1000 gives 23000.
                try { return Math.floorMod(Long.parseLong(t), 24000L); }
                catch (NumberFormatException e) { return -1L; }
        }
    }

    /** Сохраняет свой уровень измерения в его папку; DerivedWorldInfo не пишется. */
    public static void save(World world, SubworldDim d) {
        // A DerivedWorldInfo means the swap failed and the measurement uses the main world's
        // level, which must not be written into the subworld folder.
        if (world.func_72912_H() instanceof DerivedWorldInfo) return;
        File dir = SubworldRegistry.folderOf(d);
        NbtFiles.write(new File(dir, FILE), world.func_72912_H().func_76082_a(null));
    }
}
