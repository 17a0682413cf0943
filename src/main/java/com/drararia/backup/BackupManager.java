/*
 * Makes zip backups of the running world and removes old ones. tick, called repeatedly, moves from
 * the interval timer to scheduleWithWarning, which sets a warm-up deadline, and then to start.
 * start runs saveAndLock on the calling thread, zips on a daemon thread through Zipper.zipWorld,
 * and passes finish back to the server. performBlocking does the same steps on the caller's thread
 * for the shutdown backup. All state is static: running allows one backup at a time,
 * scheduledStartAt above zero marks a pending start, and activeLock lets onServerStop restore the
 * saving flags held by a running thread.
 */
package com.drararia.backup;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.PlayerUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.ThreadedFileIOBase;
import net.minecraftforge.common.DimensionManager;

/** Создание zip-бэкапов мира, расписание, прогрев с предупреждением и ретенция. */
public final class BackupManager {

    private BackupManager() {}

    /**
     * Every archive name starts with this, and listBackups, and so prune, only sees files that
     * carry it and end in ".zip", so other files in the folder are never deleted by pruning.
     */
    public static final String PREFIX = "drararia-";

    /**
     * Set by compareAndSet in start and performBlocking and cleared only in finish, so a second
     * backup can't begin until the first has finished, including on its failure path.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    /** Saving flags held by the backup thread started in start; null when none is held. */
    private static volatile java.util.Map<WorldServer, Boolean> activeLock;

    /**
     * Null before onServerStart and after onServerStop; tick and start do nothing while it is
     * null.
     */
    private static MinecraftServer server;
    /**
     * Wall-clock millis at which tick next calls scheduleWithWarning; only rescheduleNext sets it.
     */
    private static long nextBackupTime;
    /**
     * Millis at which tick starts the warned backup; zero means nothing is pending, and
     * scheduleWithWarning refuses while it is above zero.
     */
    private static long scheduledStartAt;
    private static long lastBackupTime;
    private static long lastDurationMillis;
    /**
     * Updated only on success, so after a failure it still holds the previous archive's size.
     */
    private static long lastSizeBytes;
    /**
     * Empty while a backup runs or after one succeeds; start clears it and finish fills it on
     * failure.
     */
    private static String lastError = "";
    /**
     * Set whenever tick sees a player online or markPlayersSeen is called, and cleared in finish;
     * with backupSkipIfNoPlayers a due backup is skipped while it stays false.
     */
    private static boolean playersSeenSinceBackup;
    /**
     * Sender that asked for the pending warned backup, or null for scheduled ones; tick takes and
     * clears it when starting.
     */
    private static ICommandSender pendingRequester;

    // ---------- события сервера ----------

    public static void onServerStart(MinecraftServer mcServer) {
        server = mcServer;
        // Clears any warm-up left from a previous server run so tick doesn't start a stale backup.
        scheduledStartAt = 0;
        playersSeenSinceBackup = false;
        // The first automatic backup comes one interval after startup, not immediately.
        rescheduleNext();
        // Called even when backups are disabled, so backupDirectory creates the folder either way.
        File dir = backupDirectory();
        DraraRia.LOG.info("Бэкапы: {} (каждые {} мин, хранить {} шт / {} дней / {} МБ)",
                EcoConfig.backupEnabled ? dir.getAbsolutePath() : "выключены",
                EcoConfig.backupIntervalMinutes, EcoConfig.backupKeepCount,
                EcoConfig.backupMaxAgeDays, EcoConfig.backupMaxTotalSizeMb);
    }

    /**
     * Restarts the countdown from the current time, discarding the time already waited.
     */
    public static void reschedule() { rescheduleNext(); }

    public static void onServerStop() {
        // If a backup thread is still running, no shutdown backup is made; the flag is not waited
        // on, but world saving is restored so the final world save still runs.
        java.util.Map<WorldServer, Boolean> lock = activeLock;
        if (running.get() && lock != null) {
            unlockSaving(lock);
        }
        // Skipped while a thread is still running, since performBlocking would fail its
        // compareAndSet anyway.
        if (EcoConfig.backupOnServerStop && !running.get()) {
            DraraRia.LOG.info("Бэкап при остановке сервера...");
            performBlocking("shutdown");
        }
        // With this cleared, a still-running backup thread calls finish directly instead of
        // through the server.
        server = null;
    }

    public static void markPlayersSeen() { playersSeenSinceBackup = true; }

    public static boolean isRunning() { return running.get(); }

    public static long nextBackupTime() { return nextBackupTime; }

    public static long lastBackupTime() { return lastBackupTime; }

    public static long lastDuration() { return lastDurationMillis; }

    public static long lastSize() { return lastSizeBytes; }

    public static String lastError() { return lastError; }

    private static void rescheduleNext() {
        // Example: interval 30 gives now + 1,800,000 ms; an interval of 0 or below is treated as 1
        // minute.
        nextBackupTime = System.currentTimeMillis() +
                Math.max(1, EcoConfig.backupIntervalMinutes) * 60_000L;
    }

    public static void tick() {
        if (server == null) return;
        // Counted even when backups are disabled, so turning them on later doesn't skip the first
        // due backup.
        if (!PlayerUtil.allOnline().isEmpty()) playersSeenSinceBackup = true;
        if (!EcoConfig.backupEnabled) return;
        long now = System.currentTimeMillis();

        // The warm-up deadline is checked before the interval, and the return keeps a new schedule
        // from being made in the same tick.
        if (scheduledStartAt > 0 && now >= scheduledStartAt) {
            scheduledStartAt = 0;
            ICommandSender req = pendingRequester;
            pendingRequester = null;
            // If start returns false because a backup is running, this request is dropped and the
            // timer waits for that backup's finish to reschedule.
            start(req, "auto");
            return;
        }
        if (scheduledStartAt <= 0 && !running.get()) {
            if (now >= nextBackupTime) {
                // With nobody online since the last backup, the timer moves one interval ahead
                // without a backup; with interval 60 it checks again an hour later.
                if (EcoConfig.backupSkipIfNoPlayers && !playersSeenSinceBackup) {
                    rescheduleNext();
                    return;
                }
                scheduleWithWarning(null);
            }
        }
    }

    /** Запланировать бэкап после прогрева. requester==null — авто, иначе ручной. */
    public static void scheduleWithWarning(@Nullable ICommandSender requester) {
        // A running backup and a pending warm-up both block a new one; automatic callers get no
        // message.
        if (running.get() || scheduledStartAt > 0) {
            if (requester != null) {
                ChatUtil.send(requester, "&eБэкап уже запущен или запланирован.");
            }
            return;
        }
        pendingRequester = requester;
        // A negative setting counts as 0: no announcement, and the start fires on the next tick.
        int warn = Math.max(0, EcoConfig.backupWarnSeconds);
        if (warn > 0 && EcoConfig.backupAnnounce) {
            announce("&eБэкап мира через " + warn + " сек. Возможен короткий лаг.");
        }
        // Example: warn 30 puts the start 30,000 ms from now, which tick compares against.
        scheduledStartAt = System.currentTimeMillis() + warn * 1000L;
    }

    // ---------- сам бэкап ----------

    /** Начать сохранение немедленно. true — начат. label — «auto» для расписания. */
    public static boolean start(@Nullable ICommandSender requester, String label) {
        if (server == null) return false;
        // The flag stays set until finish runs, on success and on failure.
        if (!running.compareAndSet(false, true)) {
            if (requester != null) {
                ChatUtil.send(requester, "&cБэкап уже выполняется.");
            }
            return false;
        }
        // One timestamp names the file and, in finish, measures the duration.
        final long started = System.currentTimeMillis();
        lastError = "";
        if (EcoConfig.backupAnnounce) {
            announce("&7Сохраняю мир для бэкапа...");
        }

        // Saving and locking run on the calling thread before the copy thread starts; the map
        // holds each world's earlier flag.
        final java.util.Map<WorldServer, Boolean> savingWasDisabled = saveAndLock();
        // Published so onServerStop can restore the flags if the server stops while the thread is
        // zipping.
        activeLock = savingWasDisabled;
        final File worldDir = worldDirectory();
        // Example: label "before update" gives PREFIX, the stamp and "-before_update.zip"; null,
        // empty or "auto" adds no suffix.
        final File target = new File(backupDirectory(),
                PREFIX + Fmt.fileStamp(started)
                        + (label == null || label.isEmpty() || "auto".equals(label) ? "" : "-" + sanitize(label))
                        + ".zip");

        Thread thread = new Thread(new Runnable() {
            public void run() {
                long size = 0;
                String error = null;
                try {
                    size = Zipper.zipWorld(worldDir, target,
                            EcoConfig.backupExclude,
                            EcoConfig.backupCompressionLevel,
                            EcoConfig.backupIncludeConfig,
                            EcoConfig.backupIncludeModList);
                } catch (Throwable t) {
                    // Any Throwable, not only IOException, becomes the error text, so finish still
                    // runs and releases running.
                    error = t.toString();
                    DraraRia.LOG.error("Бэкап не удался", t);
                    // The partial archive is removed so listBackups doesn't count it as a backup.
                    if (target.exists() && !target.delete()) {
                        DraraRia.LOG.error("Не удалось удалить битый архив {}", target);
                    }
                }
                final long finalSize = size;
                final String finalError = error;
                // Read once; if onServerStop has already cleared it, finish runs here on the
                // backup thread.
                MinecraftServer srv = server;
                if (srv != null) {
                    // Otherwise finish is handed to the server through func_152344_a instead of
                    // running on this thread.
                    srv.func_152344_a(new Runnable() {
                        public void run() {
                            finish(savingWasDisabled, started, finalSize, finalError, requester, target);
                        }
                    });
                } else {
                    finish(savingWasDisabled, started, finalSize, finalError, requester, target);
                }
            }
        }, "DraraRia-Backup");
        thread.setPriority(Thread.MIN_PRIORITY);
        // A daemon thread doesn't keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        // true means the thread was launched, not that the archive is written.
        return true;
    }

    /**
     * Same steps as start, but on the caller's thread, returning after finish; does nothing if a
     * backup is already running. The label is always appended, so "shutdown" gives
     * "-shutdown.zip". activeLock isn't set, since the flags are restored before this returns.
     */
    public static void performBlocking(String label) {
        if (!running.compareAndSet(false, true)) return;
        long started = System.currentTimeMillis();
        java.util.Map<WorldServer, Boolean> was = saveAndLock();
        File target = new File(backupDirectory(),
                PREFIX + Fmt.fileStamp(started) + "-" + sanitize(label) + ".zip");
        long size = 0;
        String error = null;
        try {
            size = Zipper.zipWorld(worldDirectory(), target,
                    EcoConfig.backupExclude, EcoConfig.backupCompressionLevel,
                    EcoConfig.backupIncludeConfig, EcoConfig.backupIncludeModList);
        } catch (Throwable t) {
            error = t.toString();
            DraraRia.LOG.error("Бэкап не удался", t);
            if (target.exists() && !target.delete()) {
                DraraRia.LOG.error("Не удалось удалить битый архив {}", target);
            }
        }
        // With no requester, the result goes only to the admins and to announce.
        finish(was, started, size, error, null, target);
    }

    /** Главный поток: снять блокировки, обновить статистику, анонс, ретенция. */
    private static void finish(java.util.Map<WorldServer, Boolean> savingWasDisabled, long started,
                               long size, @Nullable String error, @Nullable ICommandSender requester, File target) {
        // Flags are restored first, so world saving resumes even when the zip failed.
        unlockSaving(savingWasDisabled);
        // Cleared only if it is this backup's own map, compared by identity.
        if (activeLock == savingWasDisabled) {
            activeLock = null;
        }
        running.set(false);
        lastBackupTime = System.currentTimeMillis();
        lastDurationMillis = lastBackupTime - started;
        playersSeenSinceBackup = false;
        // The next interval counts from the end of this backup, not its start.
        rescheduleNext();

        // On failure lastSizeBytes keeps its old value and prune is skipped, so old archives stay.
        if (error != null) {
            lastError = error;
            ChatUtil.broadcastAdmins("&cБэкап не удался: &f" + error);
            if (requester != null) {
                ChatUtil.send(requester, "&cБэкап не удался: &f" + error);
            }
            return;
        }

        lastSizeBytes = size;
        // Pruning runs only after a successful archive, which counts as the newest file toward the
        // limits.
        int deleted = prune();
        String msg = "&aБэкап готов: &f" + target.getName() +
                " &7(" + Fmt.bytes(size) + ", " + Fmt.duration(lastDurationMillis) +
                (deleted > 0 ? ", удалено старых: " + deleted : "") + ")";
        if (EcoConfig.backupAnnounce) {
            announce(msg);
        }
        // With admin-only announcements, the requester is also told directly.
        if (requester != null && EcoConfig.backupAnnounceOnlyAdmins) {
            ChatUtil.send(requester, msg);
        }
        DraraRia.LOG.info("Бэкап: {} ({}, {})", target.getName(), Fmt.bytes(size), Fmt.duration(lastDurationMillis));
    }

    private static void announce(String message) {
        if (EcoConfig.backupAnnounceOnlyAdmins) {
            ChatUtil.broadcastAdmins(message);
        } else {
            ChatUtil.broadcast(message);
        }
    }

    /** Полное сохранение всех миров + выключение автосохранения на всех измерениях. */
    private static java.util.Map<WorldServer, Boolean> saveAndLock() {
        // Keyed by object identity, so each loaded world instance gets its own entry whatever
        // equals says.
        java.util.Map<WorldServer, Boolean> was = new java.util.IdentityHashMap<WorldServer, Boolean>();
        for (WorldServer world : DimensionManager.getWorlds()) {
            if (world == null) continue;
            // A failure on one world is logged and the other worlds are still processed.
            try {
                world.func_73044_a(true, null);
                world.func_104140_m();
            } catch (Throwable t) {
                DraraRia.LOG.error("Ошибка сохранения мира {}", world.field_73011_w.getDimension(), t);
            }
        }
        if (server != null) {
            try {
                server.func_184103_al().func_72389_g();
            } catch (Throwable t) {
                DraraRia.LOG.error("Ошибка сохранения игроков", t);
            }
        }
        // дожидаемся асинхронных чанк-IO, иначе zip увидит частично записанные регионы
        try {
            ThreadedFileIOBase.func_178779_a().func_75734_a();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the flags below are still set, so the zip can
            // start without the wait having ended.
            Thread.currentThread().interrupt();
        }
        // Second pass, after the wait; the worlds are listed again.
        for (WorldServer world : DimensionManager.getWorlds()) {
            if (world == null) continue;
            // Запоминаем прежний флаг и запрещаем сохранение мира на время копирования.
            was.put(world, world.field_73058_d);
            world.field_73058_d = true;
        }
        return was;
    }

    private static void unlockSaving(java.util.Map<WorldServer, Boolean> was) {
        // Writes each recorded value back instead of forcing false, so a world whose flag was
        // already true keeps it.
        for (java.util.Map.Entry<WorldServer, Boolean> e : was.entrySet()) {
            e.getKey().field_73058_d = e.getValue().booleanValue();
        }
    }

    /** Папка сохранения текущего мира. */
    public static File worldDirectory() {
        File dir = null;
        try {
            // Errors here are swallowed; the fallbacks are the server's func_71209_f result, then
            // a relative "world".
            dir = DimensionManager.getCurrentSaveRootDirectory();
        } catch (Throwable ignored) {}
        if (dir == null && server != null) {
            dir = server.func_71209_f(server.func_71270_I());
        }
        return dir != null ? dir : new File("world");
    }

    public static File backupDirectory() {
        // A null or empty setting uses "backups".
        String cfgPath = EcoConfig.backupDir == null || EcoConfig.backupDir.isEmpty()
                ? "backups" : EcoConfig.backupDir;
        File dir = new File(cfgPath);
        // Relative paths resolve against the server's func_71209_f("."), or the working directory
        // when there is no server.
        if (!dir.isAbsolute()) {
            File base = server == null ? new File(".") : server.func_71209_f(".");
            dir = new File(base, cfgPath);
        }
        // A failed mkdirs is only logged; the path is still returned.
        if (!dir.exists() && !dir.mkdirs()) {
            DraraRia.LOG.error("Не удалось создать папку бэкапов {}", dir);
        }
        try {
            String worldCanon = worldDirectory().getCanonicalPath();
            String dirCanon = dir.getCanonicalPath();
            // The added separator keeps a sibling such as "/srv/world2" from matching world
            // "/srv/world"; for that world, backup dir "/srv/world/bk" becomes "/srv/backups".
            if (dirCanon.equals(worldCanon) || dirCanon.startsWith(worldCanon + File.separator)) {
                // Бэкапы внутри мира — zip-бэкап проглотит сам себя. Переносим рядом с миром.
                File safe = new File(worldDirectory().getParentFile(), "backups");
                DraraRia.LOG.warn("Папка бэкапов внутри мира! Использую {}", safe);
                if (!safe.exists() && !safe.mkdirs()) {
                    DraraRia.LOG.error("Не удалось создать {}", safe);
                }
                return safe;
            }
        } catch (IOException ignored) {}
        // If the canonical paths can't be resolved, the configured folder is used without the
        // check.
        return dir;
    }

    public static List<File> listBackups() {
        File[] files = backupDirectory().listFiles();
        List<File> list = new ArrayList<File>();
        // listFiles gives null for a missing or unreadable folder, which yields an empty list.
        if (files == null) return list;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile() && file.getName().startsWith(PREFIX) && file.getName().endsWith(".zip")) {
                list.add(file);
            }
        }
        // Newest first, so prune treats the last element as the oldest.
        Collections.sort(list, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return list;
    }

    public static long totalSize() {
        long total = 0;
        List<File> files = listBackups();
        for (int i = 0; i < files.size(); i++) {
            total += files.get(i).length();
        }
        return total;
    }

    /** Удаляет лишние бэкапы: по возрасту, по количеству, по общему размеру. */
    public static int prune() {
        List<File> files = listBackups();
        int deleted = 0;
        long now = System.currentTimeMillis();

        // A value of zero or below turns each rule off.
        if (EcoConfig.backupMaxAgeDays > 0) {
            // Example: 7 days gives 604,800,000 ms.
            long maxAge = EcoConfig.backupMaxAgeDays * 86_400_000L;
            // Walks from the oldest end; the size check keeps at least one backup even when all
            // are too old.
            for (int i = files.size() - 1; i >= 0; i--) {
                File f = files.get(i);
                if ((now - f.lastModified()) > maxAge && files.size() > 1) {
                    if (delete(f)) {
                        deleted++;
                        // A file is dropped from the list only once deleted, so one that can't be
                        // deleted still counts for the later rules.
                        files.remove(i);
                    }
                }
            }
        }
        if (EcoConfig.backupKeepCount > 0) {
            // Example: keep 3 with 5 archives removes the two oldest; each leaves the list even if
            // its delete fails.
            while (files.size() > EcoConfig.backupKeepCount) {
                File oldest = files.remove(files.size() - 1);
                if (delete(oldest)) {
                    deleted++;
                }
            }
        }
        if (EcoConfig.backupMaxTotalSizeMb > 0) {
            // Example: 500 MB gives 524,288,000 bytes.
            long limit = EcoConfig.backupMaxTotalSizeMb * 1024L * 1024L;
            long total = 0;
            for (int i = 0; i < files.size(); i++) {
                total += files.get(i).length();
            }
            // Deletes from the oldest end and stops at one archive, even if that one alone exceeds
            // the limit.
            while (total > limit && files.size() > 1) {
                File oldest = files.remove(files.size() - 1);
                long size = oldest.length();
                if (delete(oldest)) {
                    deleted++;
                    total -= size;
                }
            }
        }
        // Counts only files actually deleted.
        return deleted;
    }

    private static boolean delete(File file) {
        if (file.delete()) {
            DraraRia.LOG.info("Удалён старый бэкап {}", file.getName());
            return true;
        }
        DraraRia.LOG.warn("Не удалось удалить {}", file);
        return false;
    }

    private static String sanitize(String s) {
        // Example: "my backup!" becomes "my_backup_".
        return s.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /**
     * Same newest-first order as listBackups; Arrays.asList returns a fixed-size list.
     */
    public static List<File> listBackupsSorted() {
        List<File> list = listBackups();
        File[] arr = list.toArray(new File[0]);
        Arrays.sort(arr, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return Arrays.asList(arr);
    }
}
