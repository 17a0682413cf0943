/*
 * Answers whether a player has completed an FTB Quests quest without compiling against that mod,
 * by looking up its API through reflection. detect resolves the server quest file and its lookup
 * methods into shared static fields, and isCompleted later reads those fields, so detect has to
 * run before any checks or they all return the fail-open value. When a step cannot be resolved or
 * fails, the check returns EcoConfig.questCheckFailOpen instead of throwing. refresh repeats
 * detection only when it succeeded before.
 */
package com.drararia.integration;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.common.Loader;

/**
 * Мост проверки квестов FTB Quests для условий команд. Работает через рефлексию с информативным
 * отказом. Текущая реализация использует ServerQuestFile.INSTANCE + getData(player) + get(questId) +
 * isComplete(quest) у данных игрока — при расхождении в конкретной версии FTB Quests метод просто
 * не найдётся, условие даст fail_open (см. EcoConfig.questCheckFailOpen) вместо падения.
 */
public final class FTBQuestsBridge {
    /**
     * Set only by detect, and only true once a one-argument getData method was found; isCompleted
     * depends on it before using any of the reflective fields below.
     */
    private static boolean available;
    private static Object questFile;
    private static Method getDataMethod;
    private static Method getObjectMethod;
    /**
     * Set on the first failed check and never cleared, so the warning appears once per runtime,
     * not once per detection.
     */
    private static boolean warned;

    private FTBQuestsBridge() {
    }

    public static boolean isAvailable() {
        return available;
    }

    public static void detect() {
        // Cleared first so that an early return or an exception below leaves the bridge
        // unavailable rather than keeping results from an earlier detection.
        available = false;
        questFile = null;
        if (!EcoConfig.ftbQuestsBridge || !Loader.isModLoaded("ftbquests")) {
            return;
        }
        try {
            Class<?> serverFile = Class.forName("com.feed_the_beast.ftbquests.quest.ServerQuestFile");
            Field instance = serverFile.getField("INSTANCE");
            questFile = instance.get(null);
            if (questFile == null) {
                return;
            }
            getDataMethod = findMethod(questFile.getClass(), "getData", 1);
            // Quest lookup is optional: without it the bridge still reports available, but
            // resolveQuest returns null and every check falls back to fail-open.
            getObjectMethod = findMethod(questFile.getClass(), "get", 1);
            if (getObjectMethod == null) {
                getObjectMethod = findMethod(questFile.getClass(), "getObject", 1);
            }
            available = getDataMethod != null;
            DraraRia.LOG.info("FTB Quests: мост {}", available ? "подключён" : "не подключён (API не распознан)");
        } catch (Throwable t) {
            // Throwable is caught so that missing classes or linkage errors from a different FTB
            // Quests build are logged instead of stopping startup.
            DraraRia.LOG.info("FTB Quests: мост не подключён ({})", t.toString());
        }
    }

    public static void refresh() {
        // A bridge that was never detected stays off; re-detection happens only when it had been
        // available.
        if (available) {
            detect();
        }
    }

    /**
     * Matches by name and argument count only, among public methods including inherited ones; if
     * several overloads share that count, the choice follows getMethods order, which Java does not
     * specify.
     */
    private static Method findMethod(Class<?> cls, String name, int args) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    public static boolean isCompleted(EntityPlayer player, String questId) {
        // A blank id returns true whatever questCheckFailOpen says, so an unset quest condition
        // never blocks.
        if (questId == null || questId.trim().isEmpty()) {
            return true; // квест не задан -> условие трактуется как "нет ограничения"
        }
        if (!available || player == null) {
            return EcoConfig.questCheckFailOpen;
        }
        try {
            Object data = getDataMethod.invoke(questFile, player);
            if (data == null) {
                return EcoConfig.questCheckFailOpen;
            }
            Object quest = resolveQuest(questId.trim());
            if (quest == null) {
                return EcoConfig.questCheckFailOpen;
            }
            // Ищем у данных игрока isComplete/isCompleted с одним аргументом, принимающим этот квест.
            Method isComplete = null;
            for (Method m : data.getClass().getMethods()) {
                // The parameter type is checked against the resolved quest object, so an overload
                // taking an unrelated type is skipped.
                if ((m.getName().equals("isComplete") || m.getName().equals("isCompleted"))
                        && m.getParameterTypes().length == 1 && m.getParameterTypes()[0].isInstance(quest)) {
                    isComplete = m;
                    break;
                }
            }
            if (isComplete == null) {
                return EcoConfig.questCheckFailOpen;
            }
            Object result = isComplete.invoke(data, quest);
            // Anything other than a Boolean true, including null, counts as not completed.
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable t) {
            if (!warned) {
                warned = true;
                DraraRia.LOG.warn("FTB Quests: проверка квеста не удалась, дальше молча используется fail_open={} ({})",
                        EcoConfig.questCheckFailOpen, t.toString());
            }
            return EcoConfig.questCheckFailOpen;
        }
    }

    private static Object resolveQuest(String questId) throws Exception {
        if (getObjectMethod == null) {
            return null;
        }
        // The id is parsed according to the declared parameter of the lookup method: numeric ids
        // for int or Integer, otherwise the trimmed text is passed through as is.
        Class<?> param = getObjectMethod.getParameterTypes()[0];
        if (param == int.class || param == Integer.class) {
            int id;
            try {
                // Examples: "0x1F" gives 31 and "42" gives 42 in decimal; "ff" fails decimal and
                // is retried as hex, giving 255. A plain "10" is always read as decimal 10, never
                // as hex 16.
                id = questId.startsWith("0x")
                        ? Integer.parseUnsignedInt(questId.substring(2), 16)
                        : Integer.parseInt(questId);
            } catch (NumberFormatException e) {
                try {
                    // Unsigned hex allows up to eight digits, so "ffffffff" becomes -1 as an int;
                    // text that is neither decimal nor hex yields null and therefore fail-open.
                    id = Integer.parseUnsignedInt(questId, 16);
                } catch (NumberFormatException e2) {
                    return null;
                }
            }
            return getObjectMethod.invoke(questFile, id);
        }
        return getObjectMethod.invoke(questFile, questId);
    }
}
