package com.drararia.config;

import com.drararia.DraraRia;
import com.drararia.backup.BackupManager;
import com.drararia.integration.FTBQuestsBridge;
import com.drararia.integration.Integrations;
import com.drararia.network.PacketHandler;
import com.drararia.restrict.ItemRules;
import com.drararia.server.Announcer;
import com.drararia.server.RestartScheduler;
import com.drararia.world.WorldNames;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Применение подсистемы ПОСЛЕ записи значения: часть настроек читается при старте,
 * и просто сохранить их — мало, модуль нужно перезапустить изнутри
 * (дополнительные хуки регистрируются через {@link #onChange}).
 */
public final class ConfigHooks {
    private ConfigHooks() {}

    /** Перезапустить подсистему, которой принадлежит секция. Ошибки логируются, а не пробрасываются. */
    public static void apply(String category) {
        // Every subsystem restart, extra hook and broadcast runs inside one catch, so a failure in
        // any of them is logged and the rest of the chain for this call is skipped; callers never
        // see the exception.
        try {
            if ("restart".equals(category)) {
                RestartScheduler.recompute();
            } else if ("announcer".equals(category)) {
                Announcer.onServerStart();
            } else if ("backup".equals(category)) {
                BackupManager.reschedule();
            } else if ("worlds".equals(category)) {
                // World names are reloaded before the item rules are reindexed, since the rules
                // for the "worlds" section are rebuilt right after the names.
                WorldNames.reload();
                ItemRules.reindex();
            } else if ("restrictions".equals(category)) {
                ItemRules.reindex();
            } else if ("integration".equals(category)) {
                Integrations.selectEconomy();
                FTBQuestsBridge.refresh();
            }
            // Дополнительные хуки вызываются для любой категории.
            for (Runnable hook : EXTRA) {
                hook.run();
            }
            // Изменение настройки может поменять состояние игроков: сразу разослать его всем онлайн.
            PacketHandler.sendPlayerStateToAll();
        } catch (Throwable t) {
            DraraRia.LOG.error("Ошибка применения настроек раздела {}", category, t);
        }
    }

    /**
     * A copy-on-write list, so hooks added during apply do not break the running loop; each hook
     * registered twice runs twice.
     */
    private static final List<Runnable> EXTRA = new CopyOnWriteArrayList<Runnable>();

    /** Регистрирует хук, вызываемый после применения настроек любого раздела. */
    public static void onChange(Runnable hook) {
        EXTRA.add(hook);
    }
}
