/*
 * Implements the admin chat command for world backups, a thin front end over BackupManager and the
 * backup settings in EcoConfig. A sub-command either starts a backup, prunes old ones, lists the
 * backup files or prints a status summary. With no argument, or with any word that is not
 * recognised, it falls through to the summary. Sizes, times and durations are formatted through
 * Fmt before being sent to chat.
 */
package com.drararia.command;

import com.drararia.backup.BackupManager;
import com.drararia.config.EcoConfig;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public class CommandBackup extends CommandBase {

    @Override
    public String func_71517_b() {
        return "ecobackup";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/ecobackup <now|list|prune|info>";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    /**
     * Admits senders that Perms.isAdmin accepts, and otherwise falls back to the level-2 check
     * from the method above.
     */
    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        return Perms.isAdmin(sender) || super.func_184882_a(server, sender);
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) {
        // Lower-casing lets NOW or Now match; an empty argument list shows the summary at the
        // bottom.
        String sub = args.length == 0 ? "info" : args[0].toLowerCase();

        if ("now".equals(sub)) {
            // The optional second argument defaults to manual and appears only in the reply to the
            // sender.
            String label = args.length > 1 ? args[1] : "manual";
            BackupManager.scheduleWithWarning(sender);
            ChatUtil.send(sender, "&aБэкап запускается... (" + label + ")");
            return;
        }
        if ("prune".equals(sub)) {
            // The reply follows the deletion with the count and total size, so it shows what is
            // left after pruning.
            int deleted = BackupManager.prune();
            ChatUtil.send(sender, "&aУдалено: &f" + deleted + "&a. Осталось: &f"
                    + BackupManager.listBackups().size() + " &7(" + Fmt.bytes(BackupManager.totalSize()) + ")");
            return;
        }
        if ("list".equals(sub)) {
            List<File> files = BackupManager.listBackups();
            if (files.isEmpty()) {
                ChatUtil.send(sender, "&eБэкапов пока нет.");
                return;
            }
            ChatUtil.send(sender, "&6=== Бэкапы (" + files.size() + ", " + Fmt.bytes(BackupManager.totalSize()) + ") ===");
            // At most 15 files are shown, in the order listBackups returns them; the header still
            // counts and sizes every file.
            for (int i = 0; i < files.size() && i < 15; i++) {
                File f = files.get(i);
                ChatUtil.sendRaw(sender, " &f" + f.getName() + " &7- " + Fmt.bytes(f.length())
                        + ", " + Fmt.timestamp(f.lastModified()));
            }
            return;
        }

        ChatUtil.send(sender, "&6=== Бэкапы ===");
        ChatUtil.sendRaw(sender, " &7Папка: &f" + BackupManager.backupDirectory().getAbsolutePath());
        ChatUtil.sendRaw(sender, " &7Автобэкап: &f" + (EcoConfig.backupEnabled
                ? "каждые " + Fmt.minutes(EcoConfig.backupIntervalMinutes) : "выключен"));
        ChatUtil.sendRaw(sender, " &7Хранить: &f" + EcoConfig.backupKeepCount + " шт / " + EcoConfig.backupMaxAgeDays
                + " дн / " + EcoConfig.backupMaxTotalSizeMb + " МБ");
        ChatUtil.sendRaw(sender, " &7Файлов сейчас: &f" + BackupManager.listBackups().size()
                + " (" + Fmt.bytes(BackupManager.totalSize()) + ")");
        // A last-backup time of 0 or less is treated as no backup yet, so the line is skipped.
        if (BackupManager.lastBackupTime() > 0) {
            ChatUtil.sendRaw(sender, " &7Последний: &f" + Fmt.timestamp(BackupManager.lastBackupTime())
                    + " &7за " + Fmt.duration(BackupManager.lastDuration()) + ", " + Fmt.bytes(BackupManager.lastSize()));
        }
        if (EcoConfig.backupEnabled) {
            // The time left is clamped to zero when a backup is overdue: a next time of 1000 ms
            // against a current time of 1500 ms gives -500, which is shown as 0.
            long left = BackupManager.nextBackupTime() - System.currentTimeMillis();
            ChatUtil.sendRaw(sender, " &7Следующий через: &f" + Fmt.duration(Math.max(0, left)));
        }
        // The error line appears only while lastError holds a non-empty message.
        if (!BackupManager.lastError().isEmpty()) {
            ChatUtil.sendRaw(sender, " &cПоследняя ошибка: &f" + BackupManager.lastError());
        }
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos targetPos) {
        // Only the first argument gets suggestions, limited to the four sub-command names.
        if (args.length == 1) {
            return func_71530_a(args, new String[]{"now", "list", "prune", "info"});
        }
        return new ArrayList<String>();
    }
}
