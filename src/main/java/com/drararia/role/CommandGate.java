package com.drararia.role;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandManager;
import net.minecraft.server.MinecraftServer;

/**
 * Проверка ролей для команд: каждую команду реестра один раз оборачиваем
 * в {@link GatedCommand}. Доступ тогда решается текущими списками ролей.
 */
public final class CommandGate {

    private CommandGate() {
    }

    public static void wrapAll(MinecraftServer server) {
        // Does nothing when wrapping is disabled or there is no server yet.
        if (!EcoConfig.wrapCommands || server == null) return;
        ICommandManager manager = server.func_71187_D();
        // Wrapping relies on the command map of CommandHandler; any other manager is left
        // untouched.
        if (!(manager instanceof CommandHandler)) {
            DraraRia.LOG.warn("Менеджер команд нестандартный ({}), роли и RCON-обёртка не подключены",
                    manager == null ? "null" : manager.getClass().getName());
            return;
        }
        CommandHandler handler = (CommandHandler) manager;
        Map<String, ICommand> map = handler.func_71555_a();

        // Один и тот же объект команды может быть под несколькими именами
        // (алиасы), поэтому переиспользуем одну обёртку.
        Map<ICommand, GatedCommand> wrappers = new IdentityHashMap<ICommand, GatedCommand>();
        int count = 0;
        for (Map.Entry<String, ICommand> e : map.entrySet()) {
            ICommand c = e.getValue();
            // Already wrapped entries are skipped, so calling this again does not wrap a wrapper.
            if (c == null || c instanceof GatedCommand) continue;
            GatedCommand g = wrappers.get(c);
            if (g == null) {
                g = new GatedCommand(c);
                wrappers.put(c, g);
                count++;
            }
            // Replacing the value through the entry changes the handler's map in place without
            // restructuring it during iteration.
            e.setValue(g);
        }
        replaceInCommandSet(handler, wrappers);
        DraraRia.LOG.info("Команды: {} обёрнуто (RCON в главном потоке: {}, доступ по ролям)",
                count, EcoConfig.rconMainThread ? "да" : "нет");
    }

    /**
     * /help читает отдельный набор команд, где лежат исходные команды;
     * заменяем их в нём на обёртки. Набор ищем рефлексией по типу поля, а не по имени.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void replaceInCommandSet(CommandHandler handler, Map<ICommand, GatedCommand> wrappers) {
        try {
            for (Field f : CommandHandler.class.getDeclaredFields()) {
                // Any instance Set field is treated as the command set, whatever its name.
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (!Set.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                Set<ICommand> s = (Set<ICommand>) f.get(handler);
                if (s == null) continue;
                // Collected into a list first because the set cannot be changed while it is being
                // iterated; clear plus addAll then swaps the contents.
                List<ICommand> replaced = new ArrayList<ICommand>();
                for (ICommand c : s) {
                    GatedCommand g = wrappers.get(c);
                    replaced.add(g != null ? g : c);
                }
                s.clear();
                s.addAll(replaced);
            }
        } catch (Throwable t) {
            // Тогда /help покажет исходные команды; выполнение всё равно идёт
            // через обёртки из map.
            DraraRia.LOG.debug("Не удалось обновить список команд для /help: {}", t.toString());
        }
    }
}
