/*
 * Connects FTB Quests with the mod's own systems: it registers the custom task and reward types in
 * the Forge registries and completes tasks on the server from outside events. Using an activator,
 * gaining an advancement, logging in or changing dimension each finish matching ActivationTask and
 * HiddenTask entries. A scan at login and on every 100th server tick checks item, money (have
 * mode), role and age conditions for each online player. All completion goes through finish. The
 * static handlers receive events only after init has registered the class. init also wires the
 * subworld chapter bridge and the race quest source, and on the client it loads optional classes
 * by name.
 */
package com.drararia.integration.quests;

import com.drararia.DraraRia;
import com.drararia.activator.ActivationListener;
import com.drararia.activator.ActivatorManager;
import com.drararia.dates.AgeFilter;
import com.drararia.dates.DatesManager;
import com.drararia.economy.EconomyManager;
import com.drararia.minigame.RaceTasks;
import com.drararia.role.RoleManager;
import com.drararia.subworld.SubworldQuests;
import com.drararia.util.ItemKey;
import com.drararia.world.WorldNames;
import com.feed_the_beast.ftblib.lib.icon.Icon;
import com.feed_the_beast.ftbquests.quest.QuestData;
import com.feed_the_beast.ftbquests.quest.ServerQuestFile;
import com.feed_the_beast.ftbquests.quest.reward.RewardType;
import com.feed_the_beast.ftbquests.quest.task.Task;
import com.feed_the_beast.ftbquests.quest.task.TaskData;
import com.feed_the_beast.ftbquests.quest.task.TaskType;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.translation.I18n;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/**
 * Связка FTB Quests ↔ DraraRia.
 *
 *  • drararia:activation — задание выполняется применением активатора
 *    с указанным в редакторе именем.
 *  • drararia:role (награда) — по завершении квеста выдаёт игроку роль.
 */
public final class QuestActivation {

    /**
     * Type handles set by the registry handlers below; they stay null until those events fire.
     * MoneyTask and MoneyReward return MONEY_TASK and MONEY_REWARD from getType.
     */
    public static TaskType TYPE;
    public static TaskType HIDDEN;
    public static TaskType AGE;
    public static RewardType ROLE_REWARD;
    public static RewardType SUBWORLD_ACCESS;
    public static RewardType SUBWORLD_EXPAND;
    public static TaskType MONEY_TASK;
    public static TaskType ROLE_TASK;
    public static RewardType MONEY_REWARD;

    /**
     * Looked up by name in init, on the client only. It stays null on the server or when the
     * lookup fails, and then clientComplete returns false.
     */
    private static java.lang.reflect.Method clientComplete; // HiddenClient.complete, если клиентская часть подключена
    /**
     * Server tick counter; periodic runs when it is a multiple of 100.
     */
    private static int tick;

    private QuestActivation() {
    }

    public static void init() {
        // Registers the class itself, so Forge picks up only the static @SubscribeEvent methods
        // below.
        MinecraftForge.EVENT_BUS.register(QuestActivation.class);

        // применение активации → закрыть задания с этим именем
        ActivatorManager.addListener(new ActivationListener() {
            @Override
            public void onActivated(EntityPlayerMP player, String name) {
                // The same activator name is matched against ActivationTask names and against
                // HiddenTask entries whose trigger is "activation".
                complete(player, name);
                completeHidden(player, "activation", name);
            }
        });

        // главы (код и название без форматирования) для подмиров
        SubworldQuests.setBridge(() -> {
            // Each entry is {chapter code string, title without formatting}. When no quest file is
            // loaded, an empty list is returned.
            java.util.List<String[]> out = new java.util.ArrayList<String[]>();
            ServerQuestFile file = ServerQuestFile.INSTANCE;
            if (file != null) {
                for (com.feed_the_beast.ftbquests.quest.Chapter ch : file.chapters) {
                    out.add(new String[] { ch.getCodeString(),
                            TextFormatting.func_110646_a(ch.getTitle()) });
                }
            }
            return out;
        });

        // гонка: FTB Quests как источник заданий (см. RaceQuestSource)
        RaceTasks.setQuestSource(new RaceQuestSource());

        // на клиенте — фильтр глав
        if (FMLCommonHandler.instance().getSide().isClient()) {
            try {
                // Loaded by name so that server code never links the client-only class. Any
                // failure, including a missing class, is logged and the rest of init continues.
                MinecraftForge.EVENT_BUS.register(Class.forName(
                        "com.drararia.integration.quests.QuestChapterFilter").newInstance());
            } catch (Throwable t) {
                DraraRia.LOG.warn("Свои квесты подмиров: клиентский фильтр глав не подключён: {}", t.toString());
            }
            // клиентская часть скрытых квестов
            try {
                Class<?> hc = Class.forName("com.drararia.integration.quests.HiddenClient");
                // The method is looked up before the instance is registered: if the lookup fails,
                // clientComplete stays null and nothing is registered. If only newInstance fails,
                // clientComplete is set but no HiddenClient handler is on the bus.
                clientComplete = hc.getMethod("complete", HiddenTask.class);
                MinecraftForge.EVENT_BUS.register(hc.newInstance());
            } catch (Throwable t) {
                DraraRia.LOG.warn("Скрытые квесты: клиентская часть не подключена: {}", t.toString());
            }
        }
    }

    // ---- регистрация типов ----

    @SubscribeEvent
    public static void registerTasks(RegistryEvent.Register<TaskType> event) {
        // Task ids registered here are drararia:activation, hidden, age, money and has_role; each
        // TaskType gets a constructor reference and an icon.
        TYPE = new TaskType(ActivationTask::new);
        TYPE.setRegistryName(new ResourceLocation("drararia", "activation"));
        TYPE.setIcon(Icon.getIcon("drararia:textures/items/activator_wand.png"));
        event.getRegistry().register(TYPE);

        HIDDEN = new TaskType(HiddenTask::new);
        HIDDEN.setRegistryName(new ResourceLocation("drararia", "hidden"));
        HIDDEN.setIcon(AnimIcon.of("anim_hidden", 8, 160));
        event.getRegistry().register(HIDDEN);

        AGE = new TaskType(AgeTask::new);
        AGE.setRegistryName(new ResourceLocation("drararia", "age"));
        AGE.setIcon(Icon.getIcon("minecraft:textures/items/cake.png"));
        event.getRegistry().register(AGE);

        MONEY_TASK = new TaskType(MoneyTask::new);
        // The same id "drararia:money" is used for both a task type and a reward type. They live in
        // separate registries.
        MONEY_TASK.setRegistryName(new ResourceLocation("drararia", "money"));
        MONEY_TASK.setIcon(AnimIcon.of("anim_money", 8, 120));
        event.getRegistry().register(MONEY_TASK);

        ROLE_TASK = new TaskType(RoleTask::new);
        ROLE_TASK.setRegistryName(new ResourceLocation("drararia", "has_role"));
        ROLE_TASK.setIcon(AnimIcon.of("anim_role", 8, 130));
        event.getRegistry().register(ROLE_TASK);
    }

    @SubscribeEvent
    public static void registerRewards(RegistryEvent.Register<RewardType> event) {
        // Reward ids registered here are drararia:role, subworld_access, subworld_expand and
        // money.
        ROLE_REWARD = new RewardType(RoleReward::new);
        ROLE_REWARD.setRegistryName(new ResourceLocation("drararia", "role"));
        ROLE_REWARD.setIcon(AnimIcon.of("anim_role", 8, 130));
        event.getRegistry().register(ROLE_REWARD);

        SUBWORLD_ACCESS = new RewardType(SubworldAccessReward::new);
        SUBWORLD_ACCESS.setRegistryName(new ResourceLocation("drararia", "subworld_access"));
        SUBWORLD_ACCESS.setIcon(AnimIcon.of("anim_portal", 8, 110));
        event.getRegistry().register(SUBWORLD_ACCESS);

        SUBWORLD_EXPAND = new RewardType(SubworldExpandReward::new);
        SUBWORLD_EXPAND.setRegistryName(new ResourceLocation("drararia", "subworld_expand"));
        SUBWORLD_EXPAND.setIcon(AnimIcon.of("anim_expand", 8, 120));
        event.getRegistry().register(SUBWORLD_EXPAND);

        MONEY_REWARD = new RewardType(MoneyReward::new);
        MONEY_REWARD.setRegistryName(new ResourceLocation("drararia", "money"));
        MONEY_REWARD.setIcon(AnimIcon.of("anim_money", 8, 120));
        event.getRegistry().register(MONEY_REWARD);
    }

    // ---- логика ----

    /** Закрыть все задания активации с указанным именем (без учёта регистра и пробелов по краям). */
    static void complete(EntityPlayerMP player, String name) {
        ServerQuestFile file = ServerQuestFile.INSTANCE;
        // Without a loaded quest file or a name there is nothing to match, so the event is
        // ignored.
        if (file == null || name == null) {
            return;
        }
        QuestData data = file.getData(player);
        if (data == null) {
            return;
        }
        // Both sides are trimmed and compared ignoring case: for example, an activator named "
        // Gate " closes a task named "gate". Every matching task in the file is finished, not only
        // the first.
        String wanted = name.trim();
        for (ActivationTask task : file.collect(ActivationTask.class)) {
            if (task.name != null && task.name.trim().equalsIgnoreCase(wanted)) {
                finish(task, data);
            }
        }
    }

    /** Условие для скрытого задания наступило: activation/advancement. */
    static void completeHidden(EntityPlayerMP player, String trigger, String value) {
        ServerQuestFile file = ServerQuestFile.INSTANCE;
        if (file == null || value == null) {
            return;
        }
        QuestData data = file.getData(player);
        if (data == null) {
            return;
        }
        for (HiddenTask task : file.collect(HiddenTask.class)) {
            // The trigger must match exactly, while the value ignores case and edge spaces, e.g.
            // "Minecraft:Story/Root" matches "minecraft:story/root".
            if (trigger.equals(task.trigger) && task.value.trim().equalsIgnoreCase(value.trim())) {
                finish(task, data);
            }
        }
    }

    /**
     * Shared completion step. It skips tasks with no data, tasks already complete and tasks whose
     * quest cannot start yet for this player. An event that arrives before the quest opens is not
     * remembered; only the periodic conditions are retried later.
     */
    private static void finish(Task task, QuestData data) {
        TaskData taskData = data.getTaskData(task);
        if (taskData != null && !taskData.isComplete() && task.quest.canStartTasks(data)) {
            taskData.setProgress(1L);
        }
    }

    static String tr(String key, String fallback) {
        String s = I18n.func_74838_a(key);
        // Returns the fallback when the lookup gives null, an empty string or the key itself. For
        // example, tr("ftbquests.task.drararia.money", "Деньги") gives "Деньги" when no language
        // file defines that key.
        return s != null && !s.isEmpty() && !s.equals(key) ? s : fallback;
    }

    /** «перейти в мир X» — сравнение по имени мира (см. WorldNames). */
    private static void checkDimension(EntityPlayerMP player) {
        ServerQuestFile file = ServerQuestFile.INSTANCE;
        if (file == null) {
            return;
        }
        QuestData data = file.getData(player);
        if (data == null) {
            return;
        }
        for (HiddenTask task : file.collect(HiddenTask.class)) {
            // Only tasks with trigger "dimension" are checked, and WorldNames.matches compares the
            // player's current dimension with the world name stored in the task.
            if ("dimension".equals(task.trigger)
                    && WorldNames.matches(player.field_71093_bK, task.value)) {
                finish(task, data);
            }
        }
    }

    /**
     * Периодическая проверка предметов в инвентаре, денег, ролей и возраста:
     * при входе и раз в ~5 с.
     */
    private static void periodic(EntityPlayerMP player) {
        ServerQuestFile file = ServerQuestFile.INSTANCE;
        if (file == null) {
            return;
        }
        QuestData data = file.getData(player);
        if (data == null) {
            return;
        }
        for (HiddenTask task : file.collect(HiddenTask.class)) {
            // Tasks with no item value are skipped; the rest are parsed only while still
            // incomplete, so finished tasks cost nothing.
            if ("item".equals(task.trigger) && !task.value.isEmpty()) {
                TaskData td = data.getTaskData(task);
                if (td == null || td.isComplete()) {
                    continue;
                }
                ItemKey key = ItemKey.parse(task.value);
                for (net.minecraft.item.ItemStack stack : player.field_71071_by.field_70462_a) {
                    // The inner loop stops at the first non-empty stack that matches the parsed
                    // key.
                    if (!stack.func_190926_b() && key.matches(stack)) {
                        finish(task, data);
                        break;
                    }
                }
            }
        }
        // задания pay здесь не закрываем: они закрываются оплатой
        for (MoneyTask task : file.collect(MoneyTask.class)) {
            // Pay tasks are skipped here, because they close only through
            // MoneyTask.Data.submitTask.
            if (task.pay()) {
                continue;
            }
            TaskData td = data.getTaskData(task);
            // This balance check repeats on every scan, so a have task closes as soon as the
            // balance reaches amount.
            if (td != null && !td.isComplete()
                    && EconomyManager.has(player.func_110124_au(), task.amount)) {
                finish(task, data);
            }
        }
        for (RoleTask task : file.collect(RoleTask.class)) {
            TaskData td = data.getTaskData(task);
            if (td == null || td.isComplete()) {
                continue;
            }
            // Holding any one listed role is enough; empty entries in the list are ignored.
            for (String role : task.list()) {
                if (!role.isEmpty() && RoleManager.has(player.func_110124_au(), role)) {
                    finish(task, data);
                    break;
                }
            }
        }
        for (AgeTask task : file.collect(AgeTask.class)) {
            TaskData td = data.getTaskData(task);
            if (td == null || td.isComplete()) {
                continue;
            }
            // A null filter means the text could not be parsed, and such a task never completes
            // here.
            AgeFilter f = AgeFilter.parse(task.filter);
            // возраст должен быть известен (age >= 0)
            if (f != null && DatesManager.age(player.func_110124_au()) >= 0
                    && DatesManager.checkAge(player.func_110124_au(), f)) {
                finish(task, data);
            }
        }
    }

    /**
     * Low priority makes this run after normal-priority login handlers. Login runs both the
     * dimension check and the periodic scan.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.player instanceof EntityPlayerMP) {
            checkDimension((EntityPlayerMP) event.player);
            periodic((EntityPlayerMP) event.player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.player instanceof EntityPlayerMP) {
            checkDimension((EntityPlayerMP) event.player);
        }
    }

    @SubscribeEvent
    public static void onAdvancement(net.minecraftforge.event.entity.player.AdvancementEvent event) {
        if (event.getEntityPlayer() instanceof EntityPlayerMP && event.getAdvancement() != null) {
            // The advancement's identifier string is matched against HiddenTask values with
            // trigger "advancement".
            completeHidden((EntityPlayerMP) event.getEntityPlayer(), "advancement",
                    event.getAdvancement().func_192067_g().toString());
        }
    }

    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.fml.common.gameevent.TickEvent.ServerTickEvent e) {
        // Only the END phase counts, so the counter advances once per server tick.
        if (e.phase != net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END) {
            return;
        }
        // Every 100th tick, about 5 seconds at 20 ticks per second.
        if (++tick % 100 != 0) {
            return; // раз в ~5 с
        }
        for (EntityPlayerMP p : com.drararia.util.PlayerUtil.allOnline()) {
            try {
                // Each player is checked inside its own try, so an exception for one player is
                // logged at debug level and checks continue for the others.
                periodic(p);
            } catch (Throwable t) {
                com.drararia.DraraRia.LOG.debug("Проверка квестов для {}: {}", p.func_70005_c_(), t.toString());
            }
        }
    }

    /** Клиентская сдача скрытого задания (вызов через рефлексию). */
    static boolean clientComplete(HiddenTask task) {
        // Returns false when HiddenClient was not resolved. The reflective call passes no target,
        // which works only for a static method. Any exception, including a failed cast of the
        // result, also yields false.
        if (clientComplete == null) {
            return false;
        }
        try {
            return (Boolean) clientComplete.invoke(null, task);
        } catch (Throwable t) {
            return false;
        }
    }
}
