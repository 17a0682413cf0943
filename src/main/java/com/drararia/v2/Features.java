/*
 * Static wiring for the 2.0 core. init puts the event listeners on the Forge bus and calls each
 * feature's init, and registerCommands adds the server commands. onServerStart resets the tick
 * counter and loads each store, tick advances the counter and ticks the managers, and onServerStop
 * stops four stores. Features add Consumer handlers to JOIN, LEAVE and DIM, and FeatureEvents
 * triggers them through the package-private onPlayer methods. Failures are caught and logged, so
 * one broken part does not stop the server call that reached it.
 */
package com.drararia.v2;

import com.drararia.DraraRia;
import com.drararia.auth.AuthEvents;
import com.drararia.auth.AuthManager;
import com.drararia.auth.CommandAuth;
import com.drararia.bank.BankManager;
import com.drararia.bank.CommandBank;
import com.drararia.custommenu.CommandMenu;
import com.drararia.dev.CommandDev;
import com.drararia.dev.DevManager;
import com.drararia.quest.CommandQuests;
import com.drararia.quest.QuestEvents;
import com.drararia.quest.QuestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;

/**
 * Контроллер возможностей ядра 2.0: слушатели событий, команды, загрузка хранилищ, тик и рассылка
 * событий входа, выхода и смены мира.
 */
public final class Features {

    /**
     * Holds only static members and is never instantiated.
     */
    private Features() {}

    // ------------------------------------------------------------------------
    // Реестры — здесь возможности записывают свои обработчики
    // ------------------------------------------------------------------------

    /** Обработчики входа игрока. */
    public static final List<Consumer<EntityPlayerMP>> JOIN = new ArrayList<>();
    /** Обработчики выхода игрока. */
    public static final List<Consumer<EntityPlayerMP>> LEAVE = new ArrayList<>();
    /** Обработчики смены мира/измерения. */
    public static final List<Consumer<EntityPlayerMP>> DIM = new ArrayList<>();

    /**
     * Reset to 0 in onServerStart and raised by one on each tick() call. Being an int, it wraps to
     * a negative value after Integer.MAX_VALUE increments.
     */
    private static int tick;

    // ------------------------------------------------------------------------
    // Регистрация ядра 2.0
    // ------------------------------------------------------------------------

    /** Подключает все слушатели событий и возможности. */
    public static void init() {
        // Without this registration FeatureEvents would never forward login, logout or dimension
        // events to the JOIN, LEAVE and DIM lists.
        MinecraftForge.EVENT_BUS.register(new FeatureEvents());
        MinecraftForge.EVENT_BUS.register(new AuthEvents());
        // One QuestEvents instance serves both the Forge bus and the activator listener list, so
        // both paths share its state.
        QuestEvents quests = new QuestEvents();
        MinecraftForge.EVENT_BUS.register(quests);
        // Квесты также слушают активаторы.
        com.drararia.activator.ActivatorManager.addListener(quests);
        com.drararia.npc.NpcFeature.init();
        com.drararia.custommenu.MenuFeature.init();
        com.drararia.cutscene.CutsceneFeature.init();
        com.drararia.build.BuildFeature.init();
        com.drararia.electric.ElectricFeature.init();
        com.drararia.customitem.CustomItemFeature.init();
        com.drararia.scene.Beta3Feature.init();
        com.drararia.scene.Beta4Feature.init();
    }

    /** Регистрирует серверные команды ядра. */
    public static void registerCommands(FMLServerStartingEvent event) {
        event.registerServerCommand(new CommandBank());
        // One command class is registered four times with arguments 0 to 3, giving four separate
        // command instances.
        event.registerServerCommand(new CommandAuth(0));
        event.registerServerCommand(new CommandAuth(1));
        event.registerServerCommand(new CommandAuth(2));
        event.registerServerCommand(new CommandAuth(3));
        event.registerServerCommand(new CommandQuests());
        event.registerServerCommand(new CommandDev());
        event.registerServerCommand(new CommandMenu());
        event.registerServerCommand(new com.drararia.cutscene.CutsceneFeature.Command());
        event.registerServerCommand(new com.drararia.build.BuildFeature.Command());
        // A command is built for each name, so this loop adds four Beta3Feature commands and the
        // next loop adds three Beta4Feature commands.
        for (String n : new String[]{"editor", "lighting", "panels", "content"})
            event.registerServerCommand(new com.drararia.scene.Beta3Feature.Command(n));
        for (String n : new String[]{"camera", "gui", "displays"})
            event.registerServerCommand(new com.drararia.scene.Beta4Feature.Command(n));
    }

    // ------------------------------------------------------------------------
    // Жизненный цикл сервера
    // ------------------------------------------------------------------------

    /** Загружает хранилища при старте сервера. */
    public static void onServerStart(MinecraftServer server) {
        // The counter restarts on each server start, so ticks() counts from the current start.
        tick = 0;
        // Each loader runs through safe. An exception in one is logged and the next loader still
        // runs, while the failed store keeps whatever state its loader left.
        safe("банк", BankManager::load);
        safe("аккаунты", AuthManager::load);
        safe("квесты", QuestManager::load);
        safe("режим разработчика", DevManager::load);
        safe("NPC", com.drararia.npc.NpcManager::load);
        safe("меню", com.drararia.custommenu.MenuManager::load);
        safe("катсцены", com.drararia.cutscene.CutsceneManager::load);
        safe("стройка", com.drararia.build.BuildManager::load);
        safe("свои предметы", com.drararia.customitem.CustomItems::load);
        safe("освещение", com.drararia.lighting.LightingManager::load);
        safe("3D-панели", com.drararia.panel.PanelManager::load);
        safe("свой контент", com.drararia.content.CustomContent::load);
        safe("дисплеи, камеры, окна", com.drararia.scene.Beta4Feature::load);
    }

    /** Тик ядра 2.0. */
    public static void tick() {
        // The counter rises before the managers run, so during their tick ticks() already includes
        // this call.
        tick++;
        // A single try wraps all manager ticks. An exception in one skips every later manager for
        // this tick only, and the next call starts again at BankManager.
        try {
            BankManager.tick();
            QuestManager.tick();
            DevManager.tick();
            com.drararia.npc.NpcManager.tick();
            com.drararia.cutscene.CutsceneManager.tick();
            com.drararia.build.BuildFeature.tick();
            com.drararia.electric.ElectricGrid.tick();
            com.drararia.panel.PanelManager.tick();
            com.drararia.scene.Beta4Feature.tick();
        } catch (Throwable t) {
            DraraRia.LOG.error("DraraRia 2.0: ошибка в тике", t);
        }
    }

    /** Останавливает хранилища при остановке сервера. */
    public static void onServerStop() {
        // Only these four stores get a stop call; the other loaded stores have none here.
        safe("банк", BankManager::onStop);
        safe("квесты", QuestManager::onStop);
        safe("режим разработчика", DevManager::onStop);
        safe("NPC", com.drararia.npc.NpcManager::onStop);
    }

    /**
     * Catches any Throwable, including Errors, logs it with the label what, and returns normally.
     */
    static void safe(String what, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            DraraRia.LOG.error("DraraRia 2.0: {} — ошибка", what, t);
        }
    }

    // ------------------------------------------------------------------------
    // Рассылки событий
    // ------------------------------------------------------------------------

    static void onPlayerJoin(EntityPlayerMP p) {
        // Handlers run in list order, each in its own try, so a failing handler is logged and the
        // rest still run. The iterator sits outside the try, so a handler that adds to JOIN during
        // the loop makes the iteration throw.
        for (Consumer<EntityPlayerMP> c : JOIN) {
            try { c.accept(p); }
            catch (Throwable t) { DraraRia.LOG.error("DraraRia 2.0: ошибка при входе игрока", t); }
        }
    }

    static void onPlayerLeave(EntityPlayerMP p) {
        // Same per-handler isolation as the join dispatch, over the LEAVE list.
        for (Consumer<EntityPlayerMP> c : LEAVE) {
            try { c.accept(p); }
            catch (Throwable t) { DraraRia.LOG.error("DraraRia 2.0: ошибка при выходе игрока", t); }
        }
    }

    static void onPlayerChangeDim(EntityPlayerMP p) {
        // Same per-handler isolation, over the DIM list.
        for (Consumer<EntityPlayerMP> c : DIM) {
            try { c.accept(p); }
            catch (Throwable t) { DraraRia.LOG.error("DraraRia 2.0: ошибка при смене мира", t); }
        }
    }

    /** Счётчик тиков с запуска сервера. */
    public static int ticks() {
        // The value counts tick() calls since the last onServerStart.
        return tick;
    }
}
