/*
 * Runs on the client tick to keep secret-task displays current and to hide quest rewards until the
 * quest's reward mode allows them. At the end of each tick it checks for a switch into edit mode,
 * which unmasks all rewards. Every 20 ticks it compares each HiddenTask's completion with the
 * value seen last time and clears caches for changed tasks and their quests. Outside edit mode it
 * then masks or unmasks rewards and refreshes the GUI once if anything changed. Masking
 * reflectively sets a reward's autoclaim field to the enum constant INVISIBLE and remembers the
 * old value in MASKED so it can be restored.
 */
package com.drararia.integration.quests;

import com.drararia.DraraRia;
import com.feed_the_beast.ftbquests.client.ClientQuestFile;
import com.feed_the_beast.ftbquests.net.edit.MessageEditObject;
import com.feed_the_beast.ftbquests.quest.Quest;
import com.feed_the_beast.ftbquests.quest.reward.Reward;
import com.feed_the_beast.ftbquests.quest.task.Task;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Клиентский код секретных заданий:
 *  1. отслеживает изменения выполнения секретных задач и сбрасывает кэши;
 *  2. прячет награды, пока режим не позволяет их показать.
 */
@SideOnly(Side.CLIENT)
public class HiddenClient {

    /** id задачи → была ли она выполнена при прошлой проверке. */
    private final Map<Integer, Boolean> known = new HashMap<>();
    /**
     * Counts END phases; the heavier scan runs on every 20th.
     */
    private int tick;
    /**
     * The edit state seen on the previous tick. It starts false, so a file opened already in edit
     * mode counts as a switch.
     */
    private boolean lastEdit;

    public static boolean complete(HiddenTask task) {
        // False unless a quest file with a team and a self record exists, so a missing team reads
        // as not complete instead of failing.
        return ClientQuestFile.existsWithTeam()
                && ClientQuestFile.INSTANCE.self != null
                && task.isComplete(ClientQuestFile.INSTANCE.self);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each game tick advances tick once.
        if (event.phase != TickEvent.Phase.END) return;
        tick++;
        if (!ClientQuestFile.exists()) {
            // With no quest file, the remembered originals are dropped without being written back.
            MASKED.clear();
            return;
        }

        // при входе в режим редактирования снимаем маскировку наград
        boolean edit = ClientQuestFile.INSTANCE.canEdit();
        if (edit != lastEdit) {
            lastEdit = edit;
            // Unmasking happens only on entering edit mode. After leaving it, rewards stay
            // unmasked until the next 20-tick scan masks them again.
            if (edit && unmaskAll()) {
                ClientQuestFile.INSTANCE.refreshGui();
            }
        }

        if (tick % 20 != 0) return; // раз в 20 тиков
        if (!ClientQuestFile.existsWithTeam()) return;

        boolean changed = false;
        for (HiddenTask task : ClientQuestFile.INSTANCE.collect(HiddenTask.class)) {
            boolean now = complete(task);
            // put returns the previous value: null when a task id is seen for the first time,
            // otherwise its last completion state.
            Boolean before = known.put(task.id, now);
            // Only a real change sets changed. A first sighting also clears caches but does not by
            // itself refresh the GUI.
            if (before != null && before != now) {
                // выполнение изменилось — сбрасываем кэши и перерисовываем
                task.clearCachedData();
                task.quest.clearCachedData();
                changed = true;
            } else if (before == null) {
                task.clearCachedData();
                task.quest.clearCachedData();
            }
        }

        // награды маскируем только вне режима редактирования
        if (!edit && updateMasks()) changed = true;

        // One refresh covers every change found in this scan.
        if (changed) ClientQuestFile.INSTANCE.refreshGui();
    }

    // ------------------------------------------------------------------
    // Замаскированные награды
    // ------------------------------------------------------------------

    /** Whether the quest's reward section should be hidden right now. */
    static boolean shouldHide(Quest quest) {
        // The mode is the strictest among the quest's secret tasks. "show", or no self record,
        // never hides. "until_complete" hides until the whole quest is complete.
        String mode = HiddenTask.questMode(quest);
        if ("show".equals(mode) || ClientQuestFile.INSTANCE.self == null) return false;
        if ("until_complete".equals(mode)) return !quest.isComplete(ClientQuestFile.INSTANCE.self);
        // until_revealed : показываем только когда все секретные задания раскрыты
        for (Task t : quest.tasks) {
            // In the remaining "until_revealed" mode, any unfinished HiddenTask keeps rewards
            // hidden. Once all are complete, they show.
            if (t instanceof HiddenTask && !complete((HiddenTask) t)) return true;
        }
        return false;
    }

    /**
     * Maps each masked reward to its autoclaim value before masking. Identity keys keep rewards
     * with equal contents apart.
     */
    private final static Map<Reward, Object> MASKED = new IdentityHashMap<>();

    /**
     * Resolved lazily by reflection(). Once a lookup or an access fails, reflectionFailed stops
     * all further masking attempts for the session.
     */
    private static Field autoclaimField;
    private static Object invisible;
    private static boolean reflectionFailed;

    /** Синхронизирует {@link #MASKED} и поле {@code autoclaim=INVISIBLE}. */
    private boolean updateMasks() {
        // Without the reflective field, no masking is attempted and nothing is reported as
        // changed.
        if (!reflection()) return false;
        boolean changed = false;
        Set<Reward> keep = new HashSet<>();
        Set<Quest> quests = new HashSet<>();
        // Only quests containing at least one HiddenTask are scanned, and the set keeps a quest
        // with several secret tasks from being scanned twice.
        for (HiddenTask task : ClientQuestFile.INSTANCE.collect(HiddenTask.class)) quests.add(task.quest);
        for (Quest q : quests) {
            if (!shouldHide(q)) continue;
            for (Reward r : q.rewards) {
                // Every reward of a hidden quest is marked as kept, even if it is skipped below,
                // so the cleanup loop will not restore it.
                keep.add(r);
                if (MASKED.containsKey(r)) continue;
                try {
                    Object old = autoclaimField.get(r);
                    // A reward that is already INVISIBLE by itself is not recorded, so unmasking
                    // never touches it.
                    if (old != invisible) {
                        MASKED.put(r, old);
                        autoclaimField.set(r, invisible);
                        r.clearCachedData();
                        changed = true;
                    }
                } catch (Throwable t) {
                    // After an access failure, later calls return early, so remaining masks are
                    // only removed by restore through unmaskAll.
                    reflectionFailed = true;
                    return changed;
                }
            }
        }
        // Iterates over a copy because restore removes entries from MASKED. Every masked reward
        // not kept in this scan gets its old value back.
        for (Map.Entry<Reward, Object> e : new HashMap<>(MASKED).entrySet()) {
            if (!keep.contains(e.getKey())) {
                restore(e.getKey(), e.getValue());
                changed = true;
            }
        }
        return changed;
    }

    /** Снимает маскировку у одной награды, восстановив исходный autoclaim. */
    private static void restore(Reward r, Object old) {
        // Removed first, so even a failing reflective write leaves the reward out of MASKED.
        MASKED.remove(r);
        try {
            // The old value is written back only if the field still holds INVISIBLE, so a value
            // set meanwhile by other code is not overwritten.
            if (autoclaimField.get(r) == invisible) autoclaimField.set(r, old);
            r.clearCachedData();
        } catch (Throwable ignored) {
            // ошибки отражения игнорируем
        }
    }

    /** Снимает маскировку у всех наград; true, если что-то было восстановлено. */
    private static boolean unmaskAll() {
        // An empty map means nothing to restore and no GUI refresh.
        if (MASKED.isEmpty()) return false;
        for (Map.Entry<Reward, Object> e : new HashMap<>(MASKED).entrySet()) {
            restore(e.getKey(), e.getValue());
        }
        MASKED.clear();
        return true;
    }

    /** Находит поле autoclaim и значение INVISIBLE; false, если это невозможно. */
    private static boolean reflection() {
        if (reflectionFailed) return false;
        // A cached failure or an already resolved field ends the lookup, so the reflective lookup
        // runs at most once.
        if (autoclaimField != null) return true;
        try {
            // getField finds only a public field, and Enum.valueOf throws if the constant is
            // absent. Either failure disables masking and logs a single warning.
            autoclaimField = Reward.class.getField("autoclaim");
            Class<? extends Enum> type = (Class<? extends Enum>) autoclaimField.getType();
            invisible = Enum.valueOf(type, "INVISIBLE");
            return true;
        } catch (Throwable t) {
            reflectionFailed = true;
            DraraRia.LOG.warn("Скрытие наград недоступно в этой версии FTB Quests: {}",
                    t.toString());
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Режим наград синхронизируем между секретными задачами квеста
    // ------------------------------------------------------------------

    /** Распространяет режим наград правки на секретные задания того же квеста. */
    static void syncSiblings(HiddenTask edited) {
        // Needs a quest file and edit rights, because each update is sent to the server as an edit
        // message.
        if (!ClientQuestFile.exists() || !ClientQuestFile.INSTANCE.canEdit()) return;
        for (Task t : edited.quest.tasks) {
            if (t == edited || !(t instanceof HiddenTask)) continue;
            HiddenTask h = (HiddenTask) t;
            // Only siblings with a different mode are changed and sent, so matching tasks cause no
            // messages.
            if (!h.rewardMode.equals(edited.rewardMode)) {
                h.rewardMode = edited.rewardMode;
                new MessageEditObject(h).sendToServer();
            }
        }
    }
}
