/*
 * Runs the lifecycle of subworlds. Creation adds a registry entry and one dimension; custom worlds
 * are then installed from the uploads folder. Deletion evicts players, marks dimensions deleted
 * and unloads them, and folders are wiped only once onWorldUnloaded sees the world gone. Per-owner
 * saves are created against a save limit and a price. Publishing copies changed template region
 * files into a new numbered layer, either at once or on a background thread. The concurrent sets
 * BUSY, BLOCKED, COPYING and PURGE hold the in-memory state between these steps, and
 * cleanupOnStart finishes on-disk work that was left incomplete.
 */
package com.drararia.subworld;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.economy.EconomyManager;
import com.drararia.region.Region;
import com.drararia.region.RegionManager;
import com.drararia.server.ServerTasks;
import com.drararia.shop.ShopList;
import com.drararia.util.ChatUtil;
import com.drararia.util.FileOps;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.ForgeChunkManager;

/**
 * Сценарии над подмирами: создание и удаление подмира, локальные миры
 * игроков, публикация шаблона и уборка незавершённого на старте.
 */
public final class SubworldManager {

    /**
     * Ids of subworlds with background work running. publish adds an id before its thread starts
     * and removes it on the server thread when the thread finishes.
     */
    private static final java.util.Set<String> BUSY =
        java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Ids whose custom install was interrupted while the upload was gone. Only cleanupOnStart adds
     * to it, and delete or reset removes from it. isBusy treats these ids as busy, but isWorking
     * does not.
     */
    private static final java.util.Set<String> BLOCKED =
        java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Dimension to a flag recording whether that world was loaded while a copy was running.
     * startCopy creates the entry, onWorldLoaded sets the flag, and endCopy drops the entry.
     */
    private static final java.util.Map<Integer, java.util.concurrent.atomic.AtomicBoolean> COPYING =
        new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Dimension to the callback that runs once that world is unloaded and its folder has been
     * purged. tryPurge keeps the entry until the world is found unloaded.
     */
    private static final java.util.Map<Integer, Runnable> PURGE =
        new java.util.concurrent.ConcurrentHashMap<>();
    /** Метка в папке измерения: записанное в неё нужно стереть. */
    static final String PURGE_MARK = "drararia_purge";

    private SubworldManager() {}

    /** Сбрасывает флаги занятости, копирования и отложенной очистки. */
    public static void reset() {
        // Only the in-memory flags are dropped. Purge marks and half-written layers on disk stay,
        // so cleanupOnStart can still find them and rebuild BLOCKED.
        BUSY.clear();
        BLOCKED.clear();
        COPYING.clear();
        PURGE.clear();
    }

    /** Подмир занят фоновой работой или заблокирован прерванной установкой. */
    public static boolean isBusy(String subworld) {
        return BUSY.contains(subworld) || BLOCKED.contains(subworld);
    }

    /** Идёт фоновая работа (установка или публикация); заблокированные
     * подмиры сюда не входят. */
    public static boolean isWorking(String subworld) {
        return BUSY.contains(subworld);
    }

    /** Занят ли подмир, к которому относится измерение. */
    public static boolean isBusyDim(int dim) {
        // Fast path that skips the registry lookup when nothing is busy or blocked. A dimension
        // that belongs to no subworld is never busy.
        if (BUSY.isEmpty() && BLOCKED.isEmpty()) return false;
        SubworldDim d = SubworldRegistry.dim(dim);
        return d != null && isBusy(d.subworld);
    }

    static void setBusy(String subworld, boolean busy) {
        if (busy) BUSY.add(subworld); else BUSY.remove(subworld);
    }

    /**
     * Returns null when nothing is blocked. Otherwise it returns one message with the blocked ids
     * joined by ", ", for example "a, b".
     */
    @Nullable
    public static String blockedNotice() {
        if (BLOCKED.isEmpty()) return null;
        return "&cПодмиры " + String.join(", ", BLOCKED)
            + ": установка своего мира прервалась, а мира больше нет в папке"
            + " загрузок. Верни его в " + SubworldUploads.root().getName()
            + " и перезапусти сервер (или удали подмир).";
    }

    // ─── копирование шаблона ───────────────────────────────────────

    static AtomicBoolean startCopy(int dim) {
        // The flag starts true if the world is already loaded. onWorldLoaded then stays silent,
        // and a copyLayer given this flag refuses to mark its layer complete.
        AtomicBoolean loaded = new AtomicBoolean(DimensionManager.getWorld(dim) != null);
        COPYING.put(dim, loaded);
        return loaded;
    }

    static void endCopy(int dim) {
        COPYING.remove(dim);
    }

    /** Мир загрузили во время копирования — предупредить админов. */
    static void onWorldLoaded(int dim) {
        // getAndSet makes the warning fire once per copy. Dimensions with no copy in progress are
        // ignored.
        java.util.concurrent.atomic.AtomicBoolean loaded = COPYING.get(dim);
        if (loaded == null || loaded.getAndSet(true)) return;
        SubworldDim d = SubworldRegistry.dim(dim);
        // The purge mark picks the message. With the mark, this is an install, and anything the
        // world writes will be wiped later. Without it, this is a publication, and copyLayer will
        // reject the layer.
        if (d != null && isWorking(d.subworld))
            ChatUtil.broadcastAdmins(hasPurgeMark(d)
                ? "&eМир подмира &f" + d.subworld + " &eзагрузили во время установки — всё, что он запишет, сотрётся после её окончания."
                : "&eШаблон подмира &f" + d.subworld
                + " &eзагрузили во время публикации — она будет отменена. Опубликуй ещё раз, когда закончится.");
    }

    /** Есть ли в папке мира хоть один непустой файл региона. */
    static boolean hasWorldData(SubworldDim d) {
        // A missing region folder makes listFiles return null, which counts as no data.
        // Zero-length .mca files do not count either.
        File[] mca = new File(SubworldRegistry.folderOf(d), "region").listFiles();
        if (mca == null) return false;
        for (File f : mca)
            if (f.getName().endsWith(".mca") && f.length() > 0) return true;
        return false;
    }

    /** Ставит в папку измерения метку очистки. */
    static void markPurge(SubworldDim d) {
        File dir = SubworldRegistry.folderOf(d);
        try {
            // An existing folder is reused. The mark is an empty file, and only its presence
            // matters. A failure is logged, not thrown, so the caller carries on without the mark.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new java.io.IOException("не создать " + dir);
            java.nio.file.Files.write(new File(dir, PURGE_MARK).toPath(),
                new byte[0]);
        } catch (java.io.IOException e) {
            DraraRia.LOG.warn("Не удалось поставить метку очистки в {}: {}",
                dir, e.toString());
        }
    }

    static boolean hasPurgeMark(SubworldDim d) {
        return new File(SubworldRegistry.folderOf(d), PURGE_MARK).isFile();
    }

    static void clearPurgeMark(SubworldDim d) {
        File mark = new File(SubworldRegistry.folderOf(d), PURGE_MARK);
        // A mark that is already gone is not an error. Only a failed delete of an existing mark is
        // logged.
        if (mark.isFile() && !mark.delete())
            DraraRia.LOG.warn("Не удалось снять метку очистки {}", mark);
    }

    /** Стирает из папки измерения всё, кроме drararia_level.dat и метки очистки. */
    static void purgeFolder(SubworldDim d) {
        // drararia_level.dat and the mark itself survive. The caller removes the mark afterwards,
        // as cleanupOnStart does. A file that cannot be deleted is logged and skipped, and the
        // closing info line is written either way.
        File dir = SubworldRegistry.folderOf(d);
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.getName().equals("drararia_level.dat")
                || f.getName().equals(PURGE_MARK)) continue;
            if (!FileOps.deleteTree(f))
                DraraRia.LOG.warn("Не удалось стереть {}", f);
        }
        DraraRia.LOG.info("Папка мира {} очищена от записанного во время установки", dir);
    }

    /** Выгружает мир, а после выгрузки очищает его папку и вызывает finish. */
    static void purgeAfterUnload(SubworldDim d, Runnable finish) {
        // The callback is stored before the attempt. If the world is still loaded, the entry
        // stays, so onWorldUnloaded or retryUnloads can finish later. A second call for the same
        // dimension replaces the earlier callback.
        PURGE.put(d.dim, finish);
        tryPurge(d.dim);
    }

    /**
     * If the world is loaded, this evicts players, releases tickets and requests an unload,
     * keeping the PURGE entry. If the world is unloaded, it removes the entry first, so a throwing
     * callback is never retried, then purges the folder and runs the callback.
     */
    private static void tryPurge(int dim) {
        Runnable finish = PURGE.get(dim);
        if (finish == null) return;
        SubworldDim d = SubworldRegistry.dim(dim);
        // The dimension record is gone, so the pending purge is dropped without running its
        // callback.
        if (d == null) { PURGE.remove(dim); return; }
        WorldServer w = DimensionManager.getWorld(dim);
        if (w != null) {
            // The players in w.field_73010_i are iterated over a copy, because eviction may change
            // that collection while the loop runs.
            for (EntityPlayer p : new java.util.ArrayList<>(w.field_73010_i))
                if (p instanceof EntityPlayerMP) SubworldTeleport.evict(
                    (EntityPlayerMP) p,
                    "&eМир подмира установлен — зайди в него снова через меню миров.");
            releaseTickets(w);
            DimensionManager.unloadWorld(dim);
        } else {
            PURGE.remove(dim);
            purgeFolder(d);
            try {
                finish.run();
            } catch (Throwable t) {
                DraraRia.LOG.error("Ошибка после очистки мира {}", dim, t);
            }
        }
    }

    // ─── создание подмира ──────────────────────────────────────────

    @Nullable
    public static String create(Subworld sw, @Nullable EntityPlayerMP creator) {
        // No subworld can be created while the registry file failed to load, because the failed
        // file could later overwrite new entries or be overwritten by them.
        if (SubworldRegistry.loadFailed())
            return "&cФайл подмиров world/drararia/subworlds.json не прочитался: подмиры"
                + " не загружены, создавать новые нельзя. Исправь файл или верни его из"
                + " бэкапа и перезапусти сервер.";
        // The id is replaced by its registry key before the availability check. The stored id and
        // the id in messages are both the key form.
        sw.id = SubworldRegistry.key(sw.id);
        if (!SubworldRegistry.idAvailable(sw.id))
            return "&cИмя «" + sw.id + "» занято или некорректно (буквы, цифры, _; до 32 символов).";
        // Свой мир должен лежать в папке загрузок и быть пригодным.
        if ("custom".equals(sw.type)) {
            // A custom subworld needs an upload that exists and reports no error. Otherwise
            // nothing is registered and an error message is returned.
            SubworldUploads.Upload up = SubworldUploads.find(sw.template);
            if (up == null || up.error != null)
                return "&cЗагруженный мир «" + sw.template + "» не найден или не подходит"
                    + (up != null && up.error != null ? ": " + up.error : "") + ".";
        }
        sw.creator = creator == null ? "server" : creator.func_70005_c_();
        sw.created = System.currentTimeMillis();
        sw.normalize();
        // Подмир с локальными мирами создаётся выключенным.
        if (sw.perOwner()) sw.enabled = false;
        SubworldRegistry.add(sw);

        // A per-owner subworld gets a "template" dimension, and any other gets a single "shared"
        // one. The same role string fills both role arguments of addDim.
        String role = sw.perOwner() ? "template"
            : "shared";
        SubworldDim d = SubworldRegistry.addDim(sw.id, role, role, "", "", "");
        // mkdirs returns false when the folder already exists, so isDirectory is checked too. A
        // real failure is only logged, and creation goes on.
        if (!SubworldRegistry.folderOf(d).mkdirs() && !SubworldRegistry.folderOf(d).isDirectory())
            DraraRia.LOG.warn("Не удалось создать папку подмира {}", SubworldRegistry.folderOf(d));
        SubworldDims.registerAndSync(d);

        // Свой мир ставится из папки загрузок.
        if ("custom".equals(sw.type))
            SubworldUploads.install(sw, d, creator);
        DraraRia.LOG.info("Создан подмир {} ({}), измерение {}", sw.id, sw.typeTitle(), d.dim);
        // Null means success. Every refusal above returns its message instead.
        return null;
    }

    // ─── удаление подмира ──────────────────────────────────────────

    /** Удаляет подмир. Возвращает пусто или предупреждение о порталах, которые вели в него. */
    public static String delete(Subworld sw) {
        // Подмир уже удалён или пересоздан.
        if (!SubworldRegistry.isCurrent(sw)) return "";
        // Each dimension is only marked and unloaded here. Its folder is wiped later by
        // cleanupNow.
        for (SubworldDim d : SubworldRegistry.dimsOf(sw.id))
            deleteDim(d, "&eПодмир «" + sw.name + "&e» удалён.");

        // Order of cleanup: the registry entry goes first, so that finishSubworld can see the
        // subworld as gone. finishSubworld still waits until no dimension records remain.
        SubworldRegistry.remove(sw);
        SubworldLayers.invalidate(sw.id);
        SubworldDims.refreshCache();
        // Deleting a blocked subworld clears its block, because the interrupted install no longer
        // matters.
        BLOCKED.remove(sw.id);
        finishSubworld(sw.id);
        ShopList.dropScope(sw.id);
        // The returned count is the number of rules changed, not the number of list entries
        // removed.
        int rules = forgetInItemRules(sw.id);
        // Порталы, которые вели в удалённый подмир.
        java.util.List<String> portals = new java.util.ArrayList<>();
        // Portal targets are compared through the same key normalisation as subworld ids, so
        // differently written targets still match.
        for (Region r : RegionManager.all("portal"))
            if (SubworldRegistry.key(r.target).equals(sw.id)) portals.add(r.name);
        DraraRia.LOG.info("Подмир {} удалён (папка будет стёрта), правил предметов убрано: {}, порталов в него: {}",
            sw.id, rules, portals.size());
        // The method returns "" rather than null when there is nothing to warn about.
        if (portals.isEmpty()) return "";
        return "&eВ него вели порталы: &f" + String.join(", ", portals)
            + " &e— перенастрой или удали их.";
    }

    /** Убирает подмир из списков миров правил предметов; правило, у которого
     * не осталось миров, удаляется. */
    private static int forgetInItemRules(String id) {
        // World names on both sides pass through WorldNames.normalize before they are compared.
        String name = com.drararia.world.WorldNames.normalize(id);
        java.util.List<com.drararia.restrict.ItemRule> drop =
            new java.util.ArrayList<>();
        int changed = 0;
        for (com.drararia.restrict.ItemRule rule : com.drararia.restrict.ItemRules.all()) {
            // The id is removed from both the worlds and except lists. A rule is dropped only if
            // it lost a world here and its worlds list is now empty. A rule changed only in except
            // stays.
            boolean inWorlds = rule.worlds.removeIf(
                n -> com.drararia.world.WorldNames.normalize(n).equals(name));
            boolean inExcept = rule.except.removeIf(
                n -> com.drararia.world.WorldNames.normalize(n).equals(name));
            if (inWorlds && rule.worlds.isEmpty()) drop.add(rule);
            if (inWorlds || inExcept) changed++;
        }
        for (com.drararia.restrict.ItemRule rule : drop)
            com.drararia.restrict.ItemRules.remove(rule.item);
        // The change notification fires once for the whole batch, and only if some rule changed.
        if (changed > 0) com.drararia.restrict.ItemRules.changed();
        return changed;
    }

    // ─── локальные копии ───────────────────────────────────────────

    /** Осталось сохранений до лимита. */
    public static int savesLeft(Subworld sw, String owner) {
        // Clamped at zero. For example, maxSaves 3 with 5 existing saves gives 0, not -2.
        return Math.max(0, sw.maxSaves - SubworldRegistry.instances(sw.id, owner).size());
    }

    /** Сколько спишется за следующее НОВОЕ сохранение: первое бесплатно. */
    public static long nextSavePrice(Subworld sw, String owner) {
        // Mirrors the price rule in createInstance, so the menu shows the same amount that would
        // be charged.
        return SubworldRegistry.instances(sw.id, owner).isEmpty() ? 0 : sw.savePrice;
    }

    /**
     * Заводит новое сохранение игрока. Цена за второе и следующие списывается
     * до создания: не вышло списать — мир не создаётся.
     */
    @Nullable
    public static SubworldDim createInstance(Subworld sw, String owner, String ownerName,
                                             String saveName, @Nullable EntityPlayerMP by) {
        // All refusal checks come before the money is taken, so a refused request never charges
        // the player.
        if (!SubworldRegistry.isCurrent(sw)) {
            tell(by, "&cЭтого подмира уже нет (или его пересоздали) — открой меню заново.");
            return null;
        }
        // A shared subworld has no per-owner copies. The method returns null without telling the
        // player.
        if (!sw.perOwner()) return null;   // один общий мир, копий нет

        if (isBusy(sw.id)) {
            tell(by, "&eПодмир сейчас готовится (установка мира или публикация) — подожди немного.");
            return null;
        }

        List<SubworldDim> existing = SubworldRegistry.instances(sw.id, owner);
        if (existing.size() >= sw.maxSaves) {
            tell(by, "&cУже " + existing.size() + " из " + sw.maxSaves + " сохранений — удали лишнее.");
            return null;
        }

        // Общий лимит локальных миров на сервере.
        int total = 0;
        // Instances of every subworld count toward the server-wide limit
        // EcoConfig.subworldsMaxInstances.
        for (SubworldDim d : SubworldRegistry.dims())
            if (d.isInstance()) total++;
        if (total >= EcoConfig.subworldsMaxInstances) {
            tell(by, "&cНа сервере уже слишком много локальных миров — сообщи админу.");
            return null;
        }

        // Первое — бесплатно, дальше — по цене. Админ не платит.
        long price = existing.isEmpty() ? 0 : sw.savePrice;
        if (price > 0 && by != null && !Perms.isAdmin(by)) {
            if (!EconomyManager.take(by.func_110124_au(), price)) {
                tell(by, "&cНовое сохранение стоит &6" + Fmt.money(price) + "&c — не хватает денег.");
                return null;
            }
            tell(by, "&7Списано &6" + Fmt.money(price) + " &7за новое сохранение.");
        }

        // A blank name becomes "Мир N" with N as the existing count plus 1. With two saves, the
        // new one is "Мир 3".
        String name = saveName == null || saveName.trim().isEmpty()
            ? "Мир " + (existing.size() + 1) : saveName.trim();

        SubworldDim d = SubworldRegistry.addDim(sw.id, "instance",
            "", owner, ownerName, name);
        // The save records the template version current at creation.
        d.templateVersion = sw.templateVersion;
        // The new save becomes the owner's active one, and the registry is saved before the
        // dimension is registered and synced.
        SubworldRegistry.setActive(sw.id, owner, d.dim);
        SubworldRegistry.save();
        SubworldDims.registerAndSync(d);
        DraraRia.LOG.info("Локальный мир {} подмира {} для {} (измерение {})",
            name, sw.id, owner, d.dim);
        return d;
    }

    private static void tell(@Nullable EntityPlayerMP player, String text) {
        if (player != null) ChatUtil.send(player, text);
    }

    /**
     * Гасит одно измерение: выгоняет игроков, помечает запись удалённой и
     * выгружает мир; папка стирается после выгрузки.
     */
    public static void deleteDim(SubworldDim d, String evictMessage) {
        // Makes repeated calls harmless. Returns when the record is already marked deleted, or
        // when the registry now holds a different record for this dimension number.
        if (d.deleted || SubworldRegistry.dim(d.dim) != d) return;   // уже по нему шли
        WorldServer w = DimensionManager.getWorld(d.dim);
        if (w != null) {
            // Players are evicted while the record is still live, before deleteDim marks it
            // deleted.
            for (EntityPlayer p : new ArrayList<>(w.field_73010_i))
                if (p instanceof EntityPlayerMP)
                    SubworldTeleport.evict((EntityPlayerMP) p, evictMessage);
        }
        SubworldRegistry.deleteDim(d);
        SubworldDims.refreshCache();
        if (w != null) {
            releaseTickets(w);                                // билеты чанков не задержат выгрузку
            DimensionManager.unloadWorld(d.dim);
        } else {
            cleanupNow(d);                                    // выгрузки не будет — сносим папку сразу
        }
    }

    /**
     * После выгрузки мира через пару тиков доделывает отложенную очистку и
     * стирает папку удалённого измерения.
     */
    static void onWorldUnloaded(int dim) {
        // Both follow-ups wait two ticks and first check that the world is still unloaded. If it
        // was loaded again, nothing happens, and retryUnloads tries the unload again.
        if (PURGE.containsKey(dim))
            ServerTasks.later(2, new Runnable() {
                @Override public void run() {
                    if (DimensionManager.getWorld(dim) == null) tryPurge(dim);
                }
            });
        // Only dimensions marked deleted get their folder wiped here.
        SubworldDim d = deletedDim(dim);
        if (d != null)
            ServerTasks.later(2, new Runnable() {
                @Override public void run() {
                    if (DimensionManager.getWorld(dim) == null) cleanupNow(d);
                }
            });
    }

    /** Повторно выгружает удалённые миры и миры, ждущие очистки. */
    static void retryUnloads() {
        // Only deleted dimensions that are still loaded are handled here. Unloaded ones reach
        // cleanupNow through onWorldUnloaded or the startup sweep.
        for (SubworldDim d : SubworldRegistry.deletedDims()) {
            WorldServer w = DimensionManager.getWorld(d.dim);
            if (w == null) continue;
            for (EntityPlayer p : new ArrayList<>(w.field_73010_i))
                if (p instanceof EntityPlayerMP)
                    SubworldTeleport.evict((EntityPlayerMP) p, "&eЭтот мир удалён.");
            releaseTickets(w);
            DimensionManager.unloadWorld(d.dim);
        }
        // The keys are copied because tryPurge removes entries from PURGE.
        for (Integer dim : new ArrayList<>(PURGE.keySet()))
            tryPurge(dim);
    }

    /** Снимает все билеты загрузки чанков мира. */
    private static void releaseTickets(WorldServer w) {
        // The tickets are collected into a LinkedHashSet, so a ticket that holds several chunks is
        // released once and the chunk map is not iterated while it changes. A failing release is
        // ignored, so the remaining tickets are still released.
        java.util.Set<ForgeChunkManager.Ticket> tickets = new java.util.LinkedHashSet<>(
            ForgeChunkManager.getPersistentChunksFor(w).values());
        for (ForgeChunkManager.Ticket t : tickets)
            try { ForgeChunkManager.releaseTicket(t); } catch (Throwable ignored) {}
    }

    @Nullable
    private static SubworldDim deletedDim(int dim) {
        for (SubworldDim d : SubworldRegistry.deletedDims())
            if (d.dim == dim) return d;
        return null;
    }

    /**
     * Unregisters the dimension and deletes its folder. The deleted record is forgotten only if
     * the folder was deleted, which leaves failures for cleanupOnStart.
     */
    private static void cleanupNow(SubworldDim d) {
        if (DimensionManager.getWorld(d.dim) != null) return;      // мир снова загружен
        // The dimension is unregistered only when it is registered with SubworldDims.TYPE. Any
        // exception is swallowed, so the folder deletion still runs.
        if (DimensionManager.isDimensionRegistered(d.dim)
            && DimensionManager.getProviderType(d.dim) == SubworldDims.TYPE)
            try {
                DimensionManager.unregisterDimension(d.dim);
                SubworldDims.forget(d.dim);
            } catch (Exception ignored) {
            }
        File folder = SubworldRegistry.folderOf(d);
        if (FileOps.deleteTree(folder)) SubworldRegistry.forgetDeleted(d);
        else DraraRia.LOG.warn("Папку {} не удалось стереть сейчас — попробую при следующем запуске", folder);
        SubworldRegistry.saveIfDirty();
        // Runs after every dimension cleanup, but only does anything once the subworld's last
        // record is gone.
        finishSubworld(d.subworld);
    }

    /** Снос целого подмира после стирания его последнего измерения. */
    static void finishSubworld(String id) {
        // Nothing happens while the subworld is live, while dimension records remain, or when the
        // id was never listed as a deleted subworld.
        if (SubworldRegistry.get(id) != null || SubworldRegistry.hasDimRecords(id))
            return;
        if (!SubworldRegistry.deletedSubworlds().contains(id)) return;
        File dir = SubworldRegistry.subworldDir(id);
        // LayerRegions.closeUnder(dir) runs before the tree delete, for files under that folder.
        LayerRegions.closeUnder(dir);
        // A folder that is already missing counts as deleted. A failed delete keeps the id listed,
        // so cleanupOnStart retries it.
        if (dir.exists() && !FileOps.deleteTree(dir)) {
            DraraRia.LOG.warn("Папку подмира {} не удалось стереть сейчас — "
                + "попробую при следующем запуске", dir);
            return;
        }
        SubworldRegistry.forgetDeletedSubworld(id);
        SubworldRegistry.saveIfDirty();
        DraraRia.LOG.info("Подмир {} удалён полностью, папка стёрта", id);
        ChatUtil.broadcastAdmins("&7Подмир &f" + id + " &7удалён полностью: папка стёрта, имя свободно.");
    }

    /**
     * Доделывает на старте незавершённое: папку входящих загрузок, папки
     * удалённых измерений и подмиров, папки с меткой очистки и недописанные
     * слои шаблонов.
     */
    public static void cleanupOnStart() {
        // Incoming uploads are cleaned even if the registry failed to load. Every registry-based
        // step after that is skipped.
        SubworldUploads.cleanIncoming();
        if (SubworldRegistry.loadFailed()) {
            return;
        }
        // The list is copied because forgetDeleted changes it. Folders that still cannot be
        // deleted keep their records for the next start.
        for (SubworldDim d : new ArrayList<>(SubworldRegistry.deletedDims())) {
            if (FileOps.deleteTree(SubworldRegistry.folderOf(d)))
                SubworldRegistry.forgetDeleted(d);
        }
        for (String id : SubworldRegistry.deletedSubworlds()) {
            // Имя уже занято новым подмиром — его папку не трогаем.
            if (SubworldRegistry.get(id) != null) {
                SubworldRegistry.forgetDeletedSubworld(id);
                continue;
            }
            // Записи измерений ещё ждут стирания.
            if (SubworldRegistry.hasDimRecords(id)) continue;
            File dir = SubworldRegistry.subworldDir(id);
            LayerRegions.closeUnder(dir);
            if (FileOps.deleteTree(dir)) {
                SubworldRegistry.forgetDeletedSubworld(id);
                DraraRia.LOG.info("Стёрта папка удалённого подмира {}", id);
            }
        }
        // Папки с меткой очистки.
        for (SubworldDim d : SubworldRegistry.dims()) {
            // Marked folders are purged and unmarked. For a custom subworld whose layer 0 is
            // complete, the spawn is rewritten from that layer.
            if (!hasPurgeMark(d)) continue;
            purgeFolder(d);
            clearPurgeMark(d);
            // Для своего мира спавн берётся из установленного слоя.
            Subworld owner = SubworldRegistry.get(d.subworld);
            com.drararia.subworld.SubworldLayers.Manifest v0 =
                owner == null ? null : com.drararia.subworld.SubworldLayers.manifest(owner.id, 0);
            if (owner != null && "custom".equals(owner.type)
                && v0 != null && v0.complete)
                SubworldUploads.writeSpawnFromLayer(owner, d);
        }
        for (Subworld sw : SubworldRegistry.all()) {
            // A null listing means the subworld has no layers folder, so there is nothing to
            // check.
            File[] layers = SubworldLayers.root(sw.id).listFiles();
            if (layers == null) continue;
            SubworldLayers.invalidate(sw.id);
            // Версия шаблона не ниже последнего слоя.
            int latest = SubworldLayers.latest(sw.id);
            if (latest > sw.templateVersion
                && sw.perOwner()) {
                sw.templateVersion = latest;
                SubworldRegistry.markDirty();
            }
            for (File layer : layers) {
                int v;
                // Entries whose names are not numbers are not layers and are left alone.
                try { v = Integer.parseInt(layer.getName()); } catch (NumberFormatException e) { continue; }
                SubworldLayers.Manifest m = SubworldLayers.manifest(sw.id, v);
                // Complete layers stay. Only a layer with no manifest, or one not marked complete,
                // is treated as half-written.
                if (m != null && m.complete) continue;
                // An incomplete layer 0 of a custom subworld is an interrupted install, which is
                // retried instead of just deleted.
                if (v == 0 && "custom".equals(sw.type)) {
                    SubworldDim tpl = SubworldRegistry.find(sw.id,
                        sw.perOwner() ? "template" : "shared");
                    SubworldUploads.Upload up = SubworldUploads.find(sw.template);
                    // The upload is gone, so the subworld is blocked and the partial layer is
                    // kept. If the template world has no region data yet, it gets a purge mark, so
                    // anything written before a reinstall is wiped.
                    if (up == null || up.error != null) {
                        DraraRia.LOG.error("Подмир {}: установка мира «{}» прервалась, а в папке"
                            + " загрузок его больше нет{}. Верни мир в {} и перезапусти сервер"
                            + " (или удали подмир).",
                            sw.id, sw.template, up != null ? " (" + up.error + ")" : "",
                            SubworldUploads.root());
                        BLOCKED.add(sw.id);
                        // Мир ещё пуст: всё, что в него запишут до установки, потом сотрётся.
                        if (tpl != null && !hasWorldData(tpl)) markPurge(tpl);
                        continue;
                    }
                    // The partial layer is deleted, then the install is rerun with no creator. If
                    // the dimension record is missing, the layer is left in place.
                    if (tpl != null) {
                        FileOps.deleteTree(layer);
                        SubworldUploads.install(sw, tpl, null);
                    }
                    continue;
                }
                // Any other incomplete layer, such as one from a publish that failed, is simply
                // deleted.
                FileOps.deleteTree(layer);
                DraraRia.LOG.info("Стёрт недописанный слой {} подмира {}", v, sw.id);
            }
        }
        // Layer caches are dropped and the registry is saved once after every change above.
        SubworldLayers.invalidateAll();
        SubworldRegistry.saveIfDirty();
    }

    // ─── публикация ────────────────────────────────────────────────

    /**
     * Публикует шаблон новым слоем: копируются только изменённые файлы
     * регионов. Большой объём копируется в фоне, и только при выгруженном
     * шаблоне.
     */
    public static String publish(Subworld sw, @Nullable EntityPlayerMP by) {
        // Checks in order: the subworld is current, it is per-owner, it is not busy, a template
        // exists, and if the template is loaded, w.field_73058_d is not set.
        if (!SubworldRegistry.isCurrent(sw)) return "&cЭтого подмира уже нет — открой меню заново.";
        if (!sw.perOwner()) return "&eУ подмира нет локальных миров — все и так играют в одном мире, публиковать нечего.";

        if (isBusy(sw.id)) return "&eПодмир занят (идёт установка или публикация) — подожди.";
        SubworldDim tpl = SubworldRegistry.find(sw.id, "template");
        if (tpl == null) return "&cУ подмира нет шаблона.";
        WorldServer w = DimensionManager.getWorld(tpl.dim);
        if (w != null && w.field_73058_d)
            return "&eСохранение мира сейчас выключено (идёт бэкап или save-off) — опубликуй, когда оно закончится, иначе последние правки не попадут в публикацию.";
        if (w != null) {
            // A loaded template is written with w.func_73044_a(true, null), and then
            // SubworldInfo.save. A MinecraftException aborts the publish with its message.
            try { w.func_73044_a(true, null); }
            catch (net.minecraft.world.MinecraftException e) { return "&cНе удалось сохранить шаблон: " + e.getMessage(); }
            SubworldInfo.save(w, tpl);
        }
        File tplDir = SubworldRegistry.folderOf(tpl);

        // Дожидаемся, пока отложенная запись чанков дойдёт до диска.
        try { net.minecraft.world.storage.ThreadedFileIOBase.func_178779_a().func_75734_a(); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // Maps each region file name to its length and time. Entries gain a third slot, the crc,
        // either carried over below or written by copyLayer.
        Map<String, long[]> now = SubworldLayers.regionFiles(tplDir);
        // Null means no usable previous publish, so every file counts as changed.
        com.drararia.subworld.SubworldLayers.Manifest prev = lastPublish(sw);
        List<String> changed = new ArrayList<>();
        long bytes = 0;
        java.util.Set<String> touched = PublishTracker.touched(sw.id);
        for (Map.Entry<String, long[]> e : now.entrySet()) {
            long[] old = prev == null ? null : prev.files.get(e.getKey());
            // A file differs when it is new, when its old entry lacks a time, or when its length
            // or time changed.
            boolean diff = old == null || old.length < 2
                || old[0] != e.getValue()[0] || old[1] != e.getValue()[1];
            // Файл менялся близко к прошлой публикации — сверяем контрольную сумму.
            if (!diff && prev != null && old[1] >= prev.time - 2500) {
                try {
                    diff = old.length < 3
                        || old[2] != FileOps.crc(new File(new File(tplDir, "region"), e.getKey()));
                } catch (IOException ex) { diff = true; }
            }
            // Файл отмечен как изменённый.
            if (!diff && touched.contains(e.getKey())) diff = true;
            if (diff) {
                changed.add(e.getKey());
                bytes += e.getValue()[0];
            } else if (old.length >= 3) {
                // Переносим контрольную сумму из прошлой публикации.
                e.setValue(new long[] {e.getValue()[0], e.getValue()[1], old[2]});
            }
        }
        if (changed.isEmpty())
            return "&eВ шаблоне нет изменений с прошлой публикации.";

        // The new version is one above the larger of templateVersion and the latest layer. With 4
        // and 6, it becomes 7.
        int version = java.lang.Math.max(sw.templateVersion, SubworldLayers.latest(sw.id)) + 1;
        File layerDir = SubworldLayers.layerDir(sw.id, version);
        String byName = by == null ? "server" : by.func_70005_c_();

        // subworldsPublishSyncMb is converted to bytes: 64 gives 67108864. Changes up to this size
        // are copied on the calling thread.
        long limit = com.drararia.config.EcoConfig.subworldsPublishSyncMb * 1024L * 1024L;
        if (bytes <= limit) {
            try {
                copyLayer(layerDir, tplDir, version, changed, now, byName, null);
            } catch (IOException e) {
                // A failed synchronous copy deletes the partial layer directory before reporting
                // the error.
                FileOps.deleteTree(layerDir);
                return "&cОшибка копирования: " + e.getMessage();
            }
            finishPublish(sw, version, by);
            // PublishTracker.published runs only after finishPublish has recorded the version.
            PublishTracker.published(sw.id, touched);
            return "&aОпубликована версия &f" + version + " &a(" + changed.size()
                + " файлов регионов, " + Fmt.bytes(bytes) + ").";
        }

        // Фоновое копирование — только при выгруженном шаблоне.
        if (w != null)
            return "&eИзменений много (" + Fmt.bytes(bytes) + ") — для публикации в фоне шаблон должен быть выгружен. Выйдите из шаблона все и нажмите ещё раз через минуту.";

        // The subworld is marked busy before the thread starts, so instances and other publishes
        // are refused meanwhile.
        setBusy(sw.id, true);
        // Загрузка шаблона во время копирования отменит публикацию.
        AtomicBoolean loadedDuringCopy = startCopy(tpl.dim);
        File dir = tplDir;
        long total = bytes;
        net.minecraft.server.MinecraftServer server = PlayerUtil.server();
        Thread publishThread = new Thread(new Runnable() {
            @Override public void run() {
                String error = null;
                try {
                    copyLayer(layerDir, dir, version, changed, now, byName, loadedDuringCopy);
                } catch (Throwable e) {
                    // Any Throwable, including a copy rejected because the template loaded,
                    // deletes the half-written layer.
                    error = e.toString();                       // при любом сбое недописанный слой стирается
                    FileOps.deleteTree(layerDir);
                }
                final String err = error;
                // The result is handed back only to the same server instance that started the
                // copy, through func_152344_a.
                if (server == null || PlayerUtil.server() != server) return;
                server.func_152344_a(new Runnable() {
                    @Override public void run() {
                        // The busy flag and the copy entry are cleared before the error check, so
                        // both outcomes release the subworld.
                        setBusy(sw.id, false);
                        endCopy(tpl.dim);
                        if (err != null) {
                            ChatUtil.broadcastAdmins("&cПубликация подмира " + sw.id + " не удалась: " + err);
                            return;
                        }
                        // Удалили и пересоздали под тем же id, пока мы копировали.
                        if (!SubworldRegistry.isCurrent(sw)) return;
                        finishPublish(sw, version, by);
                        PublishTracker.published(sw.id, touched);
                        ChatUtil.broadcastAdmins("&aПодмир &f" + sw.id + "&a: опубликована версия "
                            + version + " (" + Fmt.bytes(total) + ").");
                    }
                });
            }
        }, "DraraRia publish " + sw.id);
        // A daemon thread, so a copy still running does not keep the JVM alive on its own.
        publishThread.setDaemon(true);
        publishThread.start();
        return "&eПубликация " + Fmt.bytes(bytes) + " идёт в фоне, шаблон закрыт до окончания.";
    }

    @Nullable
    private static com.drararia.subworld.SubworldLayers.Manifest lastPublish(Subworld sw) {
        // A negative latest value means there are no layers, so there is no previous publish to
        // compare against.
        int latest = SubworldLayers.latest(sw.id);
        if (latest < 0) return null;
        // Слой из загрузки мира прошлой публикацией не считается: тогда публикуются все файлы.
        SubworldLayers.Manifest m = SubworldLayers.manifest(sw.id, latest);
        // A layer whose source starts with "upload" came from an install, so the whole template is
        // compared as if nothing had been published.
        return m != null && m.source.startsWith("upload") ? null : m;
    }

    /**
     * Copies each changed file and stores its crc back into now, which the caller sees as well.
     * The manifest lists every current file, changed or not, but its bytes count only the copied
     * files. The manifest is written, marked complete, only if the template stayed unloaded.
     * Otherwise the method throws, and the caller deletes the layer.
     */
    private static void copyLayer(File layerDir, File tplDir, int version, List<String> changed,
                                  Map<String, long[]> now, String by,
                                  @Nullable AtomicBoolean loadedDuringCopy) throws IOException {
        File out = new File(layerDir, "region");
        if (!out.isDirectory() && !out.mkdirs()) throw new IOException("не создать " + out);
        SubworldLayers.Manifest m = new SubworldLayers.Manifest();
        m.version = version;
        m.time = System.currentTimeMillis();
        m.by = by;
        m.source = "publish";
        long bytes = 0;
        for (String name : changed) {
            File src = new File(new File(tplDir, "region"), name);
            // Рядом с длиной и временем храним crc для сравнения при следующей публикации.
            long crc = FileOps.copy(src, new File(out, name));
            long[] info = now.get(name);
            now.put(name, new long[] {info[0], info[1], crc});
            bytes += info[0];
        }
        m.files.putAll(now);
        m.bytes = bytes;
        if (loadedDuringCopy != null && loadedDuringCopy.get()) {
            // Шаблон загрузили во время копирования — слой не помечается полным.
            throw new IOException("шаблон загрузили во время публикации — опубликуй ещё раз");
        }
        m.complete = true;
        SubworldLayers.writeManifest(layerDir, m);
    }

    private static void finishPublish(Subworld sw, int version, @Nullable EntityPlayerMP by) {
        // Удалили и пересоздали под тем же id, пока мы копировали.
        if (!SubworldRegistry.isCurrent(sw)) return;
        sw.templateVersion = version;
        SubworldRegistry.save();
        // The layer cache for this subworld is invalidated, so the new version is read from disk
        // before TemplateEdits.onPublished is told about it.
        SubworldLayers.invalidate(sw.id);
        TemplateEdits.onPublished(sw, version);
        DraraRia.LOG.info("Подмир {}: опубликована версия {} ({})",
            sw.id, version, by == null ? "server" : by.func_70005_c_());
    }
}
