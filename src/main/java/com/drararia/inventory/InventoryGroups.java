/*
 * Keeps a separate set of player state for each world group and swaps it when the player crosses
 * into a world of another group. check compares the group stored in the player's persisted NBT
 * with the group of the current dimension. On a mismatch, swap takes the cursor and crafting-grid
 * items, writes a snapshot of the outgoing group into the player's file, clears the player and
 * loads the incoming snapshot. It then records the new live group and resyncs the client. Config
 * lines are parsed lazily into two shared static maps, and the stash is treated as group property:
 * it is captured, cleared and refilled with overflow.
 */
package com.drararia.inventory;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.games.GameArena;
import com.drararia.minigame.RaceArena;
import com.drararia.restrict.RestrictionService;
import com.drararia.restrict.Stash;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.NbtFiles;
import com.drararia.util.Perms;
import com.drararia.world.WorldNames;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.play.server.SPacketSetExperience;
import net.minecraft.network.play.server.SPacketUpdateHealth;
import net.minecraft.potion.PotionEffect;
import net.minecraft.world.GameType;

/**
 * Раздельные инвентари по группам миров. При переходе игрока в мир другой
 * группы инвентарь, опыт, здоровье, эффекты и эндер-сундук сохраняются для
 * прошлой группы и подгружаются для новой. Арены мини-игр образуют свою
 * группу — при входе туда игрок получает её собственный инвентарь, а при
 * возврате его прежние данные восстанавливаются.
 *
 * <p>Снапшоты хранятся по UUID в файлах {@code <uuid>.dat} каталога
 * {@code inventories} хранилища данных.
 */
public final class InventoryGroups {
    /** Группа миров, не попавших ни в одну группу конфига. */
    public static final String DEFAULT = "default";
    /** Группа арен мини-игр. */
    public static final String RACE = "minigame";

    /**
     * Key in the player's persisted NBT naming the group whose state the player is carrying right
     * now; an empty value is read as the default group.
     */
    private static final String TAG = "drararia_invgroup";

    // Кэш распарсенной конфигурации, инвалидируется по ссылке конфиг-массива.
    private static String[] parsedGroups;
    /**
     * Must match the current config array by reference together with parsedGroups, or parse
     * rebuilds both maps.
     */
    private static String[] parsedModes;
    /**
     * Insertion order is config order, so when a world is listed in several groups, groupOf
     * returns the first group that lists it.
     */
    private static final Map<String, List<String>> GROUPS = new LinkedHashMap<>();
    /**
     * Group name to forced gamemode; a later line for the same group overwrites an earlier one.
     */
    private static final Map<String, GameType> MODES = new LinkedHashMap<>();

    private InventoryGroups() {
    }

    /**
     * Uses reference comparison, so assigning new arrays triggers a reparse even with equal
     * contents, while edits made inside the same arrays are not picked up.
     */
    private static void parse() {
        if (parsedGroups == EcoConfig.invGroups && parsedModes == EcoConfig.invGamemodes) {
            return;
        }
        parsedGroups = EcoConfig.invGroups;
        parsedModes = EcoConfig.invGamemodes;
        GROUPS.clear();
        MODES.clear();
        // Lines have the form name:world,world. For example "nether: DIM-1 , lava,," yields the
        // normalized group "nether" with worlds [DIM-1, lava], because empty pieces are dropped.
        // Repeated names append to the same list. A line without a colon, or starting with one, is
        // skipped and logged only when it is not blank.
        for (String raw : parsedGroups == null ? new String[0] : parsedGroups) {
            String line = raw == null ? "" : raw.trim();
            int c = line.indexOf(':');
            if (c <= 0) {
                if (!line.isEmpty()) {
                    DraraRia.LOG.warn("inventories.groups: строка без «имя:» — {}", line);
                }
                continue;
            }
            String name = WorldNames.normalize(line.substring(0, c));
            List<String> worlds = GROUPS.get(name);
            if (worlds == null) {
                worlds = new ArrayList<>();
                GROUPS.put(name, worlds);
            }
            for (String w : line.substring(c + 1).split(",")) {
                if (!w.trim().isEmpty()) {
                    worlds.add(w.trim());
                }
            }
        }
        // Lines have the form group=mode, so "creative=1" forces CREATIVE for the group
        // "creative". Lines without '=' or starting with it are skipped silently, while an unknown
        // mode is logged and skipped.
        for (String raw : parsedModes == null ? new String[0] : parsedModes) {
            String line = raw == null ? "" : raw.trim();
            int c = line.indexOf('=');
            if (c <= 0) {
                continue;
            }
            GameType type = parseMode(line.substring(c + 1));
            if (type == null) {
                DraraRia.LOG.warn("inventories.gamemodes: неизвестный режим в строке '{}'", line);
                continue;
            }
            MODES.put(WorldNames.normalize(line.substring(0, c)), type);
        }
    }

    @Nullable
    private static GameType parseMode(String text) {
        // The match is case-insensitive and ignores surrounding spaces, so " Spectator " becomes
        // "spectator" and matches the "spec" prefix. Null or unmatched text gives null.
        String s = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (s.equals("0") || s.startsWith("surv") || s.equals("выживание")) {
            return GameType.SURVIVAL;
        }
        if (s.equals("1") || s.startsWith("crea") || s.equals("креатив")) {
            return GameType.CREATIVE;
        }
        if (s.equals("2") || s.startsWith("adv") || s.equals("приключение")) {
            return GameType.ADVENTURE;
        }
        if (s.equals("3") || s.startsWith("spec") || s.equals("наблюдатель")) {
            return GameType.SPECTATOR;
        }
        return null;
    }

    /** Имя группы для измерения — по спискам миров конфига, иначе «default». */
    public static String groupOf(int dim) {
        // Arena dimensions are checked before the config, so an arena stays in the minigame group
        // even if a config group also lists its world.
        if (RaceArena.isArena(dim) || GameArena.isArenaDim(dim)) {
            return RACE;
        }
        parse();
        for (Map.Entry<String, List<String>> e : GROUPS.entrySet()) {
            if (WorldNames.matchesAny(dim, e.getValue())) {
                return e.getKey();
            }
        }
        return DEFAULT;
    }

    /** Определённые пользователем группы миров (без группы мини-игр). */
    public static Map<String, List<String>> groups() {
        parse();
        // The view is read-only but backed by GROUPS, so it reflects later reparses; the inner
        // world lists themselves are not wrapped.
        return java.util.Collections.unmodifiableMap(GROUPS);
    }

    // ------------------------------------------------------------ состояние

    /** Группа, чей инвентарь игрок сейчас ведёт вживую. */
    public static String liveGroup(EntityPlayer player) {
        NBTTagCompound persisted = player.getEntityData().func_74775_l(EntityPlayer.PERSISTED_NBT_TAG);
        String g = persisted.func_74779_i(TAG);
        // A player who has never been assigned a group, for example on first join, counts as being
        // in the default group.
        return g.isEmpty() ? DEFAULT : g;
    }

    private static void setLive(EntityPlayer player, String group) {
        NBTTagCompound data = player.getEntityData();
        NBTTagCompound persisted = data.func_74775_l(EntityPlayer.PERSISTED_NBT_TAG);
        persisted.func_74778_a(TAG, group);
        // The compound is stored back because the lookup may have returned a new compound that is
        // not yet attached to the entity data.
        data.func_74782_a(EntityPlayer.PERSISTED_NBT_TAG, persisted);
    }

    /** Удалить сохранённый снапшот указанной группы. */
    public static void dropGroup(UUID id, String group) {
        // Reads the whole file and rewrites it only when the named group was actually present,
        // leaving all other groups' snapshots untouched.
        File file = file(id);
        NBTTagCompound root = NbtFiles.read(file);
        if (root == null || !root.func_74764_b("groups")) {
            return;
        }
        NBTTagCompound all = root.func_74775_l("groups");
        if (all.func_74764_b(group)) {
            all.func_82580_o(group);
            root.func_74782_a("groups", all);
            NbtFiles.write(file, root);
        }
    }

    private static File file(UUID id) {
        // One file per player holds every group's snapshot under "groups", plus the last target
        // group under "live".
        return new File(DataStore.file("inventories"), id + ".dat");
    }

    // ------------------------------------------------------------ смена

    /** Сменить инвентарь, если игрок ушёл в мир другой группы. */
    public static void check(EntityPlayerMP player) {
        // Players without a network connection are skipped, since swap ends by sending packets
        // through it.
        if (player == null || player.field_71135_a == null) {
            return;
        }
        String live = liveGroup(player);
        String target = groupOf(player.field_71093_bK);
        // With the switch off, going from live "nether" to target "default" returns without a
        // swap. Going from live "minigame" to a "nether" world turns the target into "default", so
        // the player gets the default snapshot back.
        if (!EcoConfig.invEnabled) {
            // Глобальный выключатель: группы миров не действуют, но изоляция
            // мини-игр сохраняется.
            if (!RACE.equals(live) && !RACE.equals(target)) {
                return;
            }
            target = RACE.equals(target) ? RACE : DEFAULT;
        }
        if (live.equals(target)) {
            return;
        }
        swap(player, live, target);
    }

    private static void swap(EntityPlayerMP player, String from, String to) {
        UUID id = player.func_110124_au();
        // 1. Собираем то, что лежит вне основного инвентаря: курсор и крафт 2x2 — до
        //    закрытия контейнера, которое выбросило бы их в мир.
        List<ItemStack> loose = takeLoose(player);

        // 2. Закрываем открытый контейнер.
        player.func_71053_j();

        // 3. Пишем снапшот уходящей группы. Если запись не удалась — НИЧЕГО не
        //    трогаем и возвращаем вещи: пустой инвентарь без бекапа хуже, чем
        //    просто не сменившаяся группа.
        File file = file(id);
        // A missing or unreadable file gives null and starts a fresh root. Reading first keeps the
        // other groups' snapshots when the file is rewritten.
        NBTTagCompound root = NbtFiles.read(file);
        if (root == null) {
            root = new NBTTagCompound();
        }
        NBTTagCompound all = root.func_74775_l("groups");
        all.func_74782_a(from, capture(player, loose));
        root.func_74782_a("groups", all);
        root.func_74778_a("live", to);
        if (!NbtFiles.write(file, root)) {
            // The loose items were already removed from the player, so on failure they go back
            // through giveBack and land in the stash if the inventory has no room.
            for (ItemStack stack : loose) {
                giveBack(player, stack);
            }
            ChatUtil.send(player,
                    "&cНе удалось сохранить инвентарь группы — смена инвентаря отменена. Сообщи админу.");
            DraraRia.LOG.error("Раздельные инвентари: не записан {}, группа игрока {} не сменена ({} -> {})",
                    file, player.func_70005_c_(), from, to);
            return;
        }

        // 4. Очищаем состояние и загружаем снапшот новой группы.
        clear(player);
        // The incoming snapshot is read from the compound just written and is not deleted. It
        // stays in the file until the player next leaves that group and it is overwritten.
        NBTTagCompound target = all.func_74775_l(to);
        apply(player, target, to);
        // The live group is recorded only after the new state is applied, so the next check
        // compares against the group actually loaded.
        setLive(player, to);
        sync(player);

        if (EcoConfig.invNotify) {
            ChatUtil.actionBar(player, "&7Инвентарь группы миров &f" + to);
        }
    }

    // ------------------------------------------------------------ снимок

    /** Забрать предметы с курсора и из сетки крафта — они не входят в основной инвентарь. */
    private static List<ItemStack> takeLoose(EntityPlayerMP player) {
        List<ItemStack> out = new ArrayList<>();
        // The cursor is cleared explicitly and the grid slots are emptied by removal, so closing
        // the container afterwards finds nothing to drop.
        ItemStack cursor = player.field_71071_by.func_70445_o();
        if (!cursor.func_190926_b()) {
            player.field_71071_by.func_70437_b(ItemStack.field_190927_a);
            out.add(cursor);
        }
        // The 2x2 grid is only available through ContainerPlayer, the player's own inventory
        // container, which stays one whichever window is open.
        if (player.field_71069_bz instanceof ContainerPlayer) {
            InventoryCrafting grid = ((ContainerPlayer) player.field_71069_bz).field_75181_e;
            for (int i = 0; i < grid.func_70302_i_(); i++) {
                ItemStack stack = grid.func_70304_b(i);
                if (!stack.func_190926_b()) {
                    out.add(stack);
                }
            }
        }
        return out;
    }

    /**
     * "inv" holds the main inventory, and "extra" holds the loose items plus the current stash,
     * all to be reinserted on return. Optional sections are written only while their config flag
     * is on; the gamemode and save time are always written.
     */
    private static NBTTagCompound capture(EntityPlayerMP player, List<ItemStack> loose) {
        NBTTagCompound snap = new NBTTagCompound();
        snap.func_74782_a("inv", player.field_71071_by.func_70442_a(new NBTTagList()));
        NBTTagList extra = new NBTTagList();
        for (ItemStack stack : loose) {
            extra.func_74742_a(stack.func_77955_b(new NBTTagCompound()));
        }
        // The stash is only read here; it is emptied by clear, and only after the snapshot has
        // been written.
        List<ItemStack> stashed = Stash.peek(player.func_110124_au());
        for (ItemStack stack : stashed == null ? java.util.Collections.<ItemStack>emptyList() : stashed) {
            if (stack != null && !stack.func_190926_b()) {
                extra.func_74742_a(stack.func_77955_b(new NBTTagCompound()));
            }
        }
        snap.func_74782_a("extra", extra);
        if (EcoConfig.invSeparateEnderChest) {
            snap.func_74782_a("ender", player.func_71005_bN().func_70487_g());
        }
        if (EcoConfig.invSeparateXp) {
            snap.func_74768_a("xpLevel", player.field_71068_ca);
            snap.func_74776_a("xpBar", player.field_71106_cc);
            snap.func_74768_a("xpTotal", player.field_71067_cb);
        }
        if (EcoConfig.invSeparateHealth) {
            snap.func_74776_a("health", player.func_110143_aJ());
            NBTTagCompound food = new NBTTagCompound();
            player.func_71024_bL().func_75117_b(food);
            snap.func_74782_a("food", food);
        }
        if (EcoConfig.invSeparateEffects) {
            NBTTagList effects = new NBTTagList();
            for (PotionEffect effect : player.func_70651_bq()) {
                effects.func_74742_a(effect.func_82719_a(new NBTTagCompound()));
            }
            snap.func_74782_a("effects", effects);
        }
        // The gamemode is stored as its numeric id and is turned back into a GameType in
        // applyGamemode. The save time is in milliseconds and is not read anywhere in this class.
        snap.func_74768_a("gamemode", player.field_71134_c.func_73081_b().func_77148_a());
        snap.func_74772_a("saved", System.currentTimeMillis());
        return snap;
    }

    // ------------------------------------------------------------ восстановление

    /** Опустошить то, что управляется группами. Тайник тоже — он принадлежит группе. */
    private static void clear(EntityPlayerMP player) {
        // Health and food are not reset here. They are replaced in apply only when the snapshot
        // contains them, so otherwise the current values carry over into the new group.
        player.field_71071_by.func_174888_l();
        Stash.clear(player.func_110124_au());
        if (EcoConfig.invSeparateEnderChest) {
            player.func_71005_bN().func_174888_l();
        }
        if (EcoConfig.invSeparateXp) {
            // Experience is zeroed only when it is separated; with the flag off, the player keeps
            // the same experience across groups.
            player.field_71068_ca = 0;
            player.field_71106_cc = 0.0F;
            player.field_71067_cb = 0;
        }
        if (EcoConfig.invSeparateEffects) {
            player.func_70674_bp();
        }
    }

    /** Нет снапшота → пустое состояние. */
    private static void apply(EntityPlayerMP player, NBTTagCompound snap, String group) {
        if (snap.func_74764_b("inv")) {
            // Without an "inv" entry the inventory stays as clear left it, which is empty.
            player.field_71071_by.func_70443_b(snap.func_150295_c("inv", 10));
        }
        NBTTagList extra = snap.func_150295_c("extra", 10);
        // Extra items are inserted after the main inventory is loaded, so they fill free slots,
        // and any overflow goes to the stash that clear just emptied.
        for (int i = 0; i < extra.func_74745_c(); i++) {
            ItemStack stack = new ItemStack(extra.func_150305_b(i));
            if (!stack.func_190926_b()) {
                giveBack(player, stack);
            }
        }
        if (EcoConfig.invSeparateEnderChest && snap.func_74764_b("ender")) {
            player.func_71005_bN().func_70486_a(snap.func_150295_c("ender", 10));
        }
        if (EcoConfig.invSeparateXp && snap.func_74764_b("xpLevel")) {
            player.field_71068_ca = snap.func_74762_e("xpLevel");
            player.field_71106_cc = snap.func_74760_g("xpBar");
            player.field_71067_cb = snap.func_74762_e("xpTotal");
        }
        if (EcoConfig.invSeparateHealth && snap.func_74764_b("health")) {
            // Health is raised to at least 1, so a snapshot saved at 0.0 loads as 1.0 instead of a
            // dead player.
            player.func_70606_j(Math.max(1.0F, snap.func_74760_g("health")));
            player.func_71024_bL().func_75112_a(snap.func_74775_l("food"));
        }
        if (EcoConfig.invSeparateEffects && snap.func_74764_b("effects")) {
            NBTTagList effects = snap.func_150295_c("effects", 10);
            for (int i = 0; i < effects.func_74745_c(); i++) {
                // Entries that do not load as an effect come back null and are skipped.
                PotionEffect effect = PotionEffect.func_82722_b(effects.func_150305_b(i));
                if (effect != null) {
                    player.func_70690_d(effect);
                }
            }
        }
        applyGamemode(player, snap, group);
    }

    /**
     * Режим игры по группам: заданный в {@code inventories.gamemodes} для
     * группы навязывается. Не задан → восстанавливается последний режим из
     * снапшота группы. Админы при включённом
     * {@code invAdminsKeepGamemode} сохраняют свой режим.
     */
    private static void applyGamemode(EntityPlayerMP player, NBTTagCompound snap, String group) {
        // Order of precedence: the admin exemption first, then the mode forced by config, then the
        // mode from the snapshot. A forced CREATIVE overrides a saved 0. If neither source gives a
        // mode, or the result is NOT_SET, the current mode stays.
        if (EcoConfig.invAdminsKeepGamemode && Perms.isAdmin(player)) {
            return;
        }
        // Reads MODES as it was last filled by parse; this method does not call parse itself.
        GameType forced = MODES.get(group);
        GameType target = forced;
        if (target == null && snap.func_74764_b("gamemode")) {
            target = GameType.func_77146_a(snap.func_74762_e("gamemode"));
        }
        if (target != null && target != GameType.NOT_SET
                && player.field_71134_c.func_73081_b() != target) {
            player.func_71033_a(target);
        }
    }

    private static void giveBack(EntityPlayerMP player, ItemStack stack) {
        // Whatever is still left in the stack after the insert goes to the stash.
        RestrictionService.insert(player.field_71071_by, stack);
        if (!stack.func_190926_b()) {
            // Не влезшее — в тайник, а не на землю.
            Stash.add(player.func_110124_au(), stack);
        }
    }

    /** Отправить клиенту сменившийся инвентарь, опыт и здоровье. */
    private static void sync(EntityPlayerMP player) {
        // The container contents are pushed first. Experience, health and food are then sent in
        // explicit packets, because clear and apply set those fields directly.
        player.field_71069_bz.func_75142_b();
        player.func_71120_a(player.field_71069_bz);
        player.field_71135_a.func_147359_a(new net.minecraft.network.play.server.SPacketSetExperience(
                player.field_71106_cc, player.field_71067_cb, player.field_71068_ca));
        player.field_71135_a.func_147359_a(new net.minecraft.network.play.server.SPacketUpdateHealth(
                player.func_110143_aJ(), player.func_71024_bL().func_75116_a(),
                player.func_71024_bL().func_75115_e()));
    }

    // ------------------------------------------------------------ прочее

    /** Группы, по которым у игрока есть сохранённый снапшот. */
    public static List<String> storedGroups(UUID id) {
        List<String> out = new ArrayList<>();
        NBTTagCompound root = NbtFiles.read(file(id));
        if (root != null) {
            // The list includes the live group if the player has left it before, since a snapshot
            // is kept after it is loaded. It is sorted by name, and empty when the file is missing
            // or unreadable.
            out.addAll(root.func_74775_l("groups").func_150296_c());
        }
        java.util.Collections.sort(out);
        return out;
    }
}
