/*
 * Keeps per-player contents for each loot chest as an NBT compound cached in memory and written to
 * one file per chest. open decides whether a player receives a fresh copy of the chest template or
 * the items they left, shows a 27-slot menu, and saves that player's entry when the menu closes.
 * Each player entry holds a last timestamp and an items list under a players compound, and the
 * refill mode uses that timestamp to decide when the template is handed out again.
 */
package com.drararia.content;

import com.drararia.menu.InventoryMenu;
import com.drararia.tile.TileLootChest;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.Fmt;
import com.drararia.util.NbtFiles;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Хранение сундуков добычи: содержимое для каждого игрока,
 * один файл на сундук, ключ — UUID игрока.
 */
public final class LootStore {

    private LootStore() {}

    /**
     * Keyed by the raw chest id, while file names use the filtered id.
     */
    private static final Map<String, NBTTagCompound> CACHE = new HashMap<String, NBTTagCompound>();

    private static File file(String chestId) {
        // Keeps only ASCII letters, digits and hyphens, so an id such as a/b.c is stored as
        // abc.dat.
        final String safe = chestId.replaceAll("[^a-zA-Z0-9\\-]", "");
        return new File(DataStore.file("loot"), safe + ".dat");
    }

    private static NBTTagCompound data(String chestId) {

        NBTTagCompound root = CACHE.get(chestId);

        if (root == null) {

            root = NbtFiles.read(file(chestId));
            // A file that cannot be read or does not exist yields an empty root, which is then
            // cached like any loaded one.
            if (root == null) root = new NBTTagCompound();
            CACHE.put(chestId, root);
        }

        return root;
    }

    private static void save(String chestId) {
        NbtFiles.write(file(chestId), data(chestId));
    }

    /** Выгружает кэш сундуков. */
    public static void unloadAll() {
        // Discards cached roots without writing them, so later calls reload from disk.
        CACHE.clear();
    }

    /** Сброс добычи всех игроков для конкретного сундука. */
    public static void resetAll(String chestId) {
        // Replacing the root removes every player's entry, so each player's next open counts as a
        // first open and gets the template.
        CACHE.put(chestId, new NBTTagCompound());
        save(chestId);
    }

    /**
     * Открывает сундук для игрока: при первом открытии или перезаполнении — из шаблона,
     * иначе — сохранённое содержимое игрока.
     */
    public static void open(EntityPlayerMP player, final TileLootChest chest) {

        final String id = chest.getChestId();
        final String key = player.func_110124_au().toString();

        // The players compound read here is detached when it is missing, which is why every write
        // sets it back on the root explicitly.
        NBTTagCompound players = data(id).func_74775_l("players");
        NBTTagCompound mine = players.func_74775_l(key);

        final long now = System.currentTimeMillis();
        final boolean first = !players.func_74764_b(key);
        // Refill needs a refill mode and enough elapsed time: with 30 minutes set and a last open
        // 40 minutes ago, 2,400,000 ms ≥ 1,800,000 ms, so the template is copied again.
        final boolean refill = !first && "refill".equals(chest.getMode())
            && (now - mine.func_74763_f("last")) >= chest.getRefillMinutes() * 60000L;

        final InventoryBasic inv = new InventoryBasic(chest.getName(), false, 27);

        if (first || refill) {

            // Each slot gets a copy so that taking items from the menu never changes the chest's
            // template.
            for (int i = 0; i < 27; i++) inv.func_70299_a(i, chest.getTemplate().func_70301_a(i).func_77946_l());
            mine = new NBTTagCompound();
            mine.func_74772_a("last", now);

        } else {

            // Tag type 10 selects a list of compounds.
            TileLootChest.readInventory(inv, mine.func_150295_c("items", 10));

            if (inv.func_191420_l()) {

                if ("refill".equals(chest.getMode())) {

                    // Remaining time is the refill period minus the time elapsed since the last
                    // fill, clamped at zero before it is formatted.
                    final long left = chest.getRefillMinutes() * 60000L - (now - mine.func_74763_f("last"));
                    ChatUtil.actionBar(player, "&7Пусто. Снова наполнится через &f"
                        + Fmt.duration(Math.max(0L, left)));

                } else {

                    ChatUtil.actionBar(player, "&7Ты уже забрал эту добычу.");
                }
            }
        }

        // Captured before the menu opens, so saving on close keeps the fill time and does not
        // restart the refill timer.
        final long last = mine.func_74763_f("last");

        new InventoryMenu(player, chest.getName(), inv, new Runnable() {

            @Override
            public void run() {

                final NBTTagCompound root = data(id);
                final NBTTagCompound all = root.func_74775_l("players");

                final NBTTagCompound entry = new NBTTagCompound();
                entry.func_74772_a("last", last);
                entry.func_74782_a("items", TileLootChest.writeInventory(inv));

                all.func_74782_a(key, entry);
                root.func_74782_a("players", all);
                save(id);
            }

        }).open();

        // первое открытие и авто-наполнение сразу записываются в файл
        if (first || refill) {

            // Stores the new timestamp at once, so the fill counts as used even if the close
            // callback never runs.
            final NBTTagCompound root = data(id);
            final NBTTagCompound all = root.func_74775_l("players");
            all.func_74782_a(key, mine);
            root.func_74782_a("players", all);
            save(id);
        }
    }
}
