/*
 * Serves as the Forge mod entry point and wires every subsystem into the loader and server
 * lifecycle. In preInit it loads the config, registers the dimension type, packets, fluids and
 * then blocks, and finally lets the side proxy run. In init it registers the GUI handler and the
 * event listeners, then runs portal, feature, permission and optional reflective integration setup
 * before the proxy. Server start registers commands and starts services, and a later step wraps
 * command handlers and reindexes item rules. Server stop tears the subworld and UI state down, and
 * checkRemote can refuse clients whose mod version differs.
 */
package com.drararia;

import com.drararia.activator.ActivatorEvents;
import com.drararia.claim.ClaimEvents;
import com.drararia.command.CommandActivator;
import com.drararia.command.CommandBackup;
import com.drararia.command.CommandBirthday;
import com.drararia.command.CommandEco;
import com.drararia.command.CommandEcoAdmin;
import com.drararia.command.CommandRegion;
import com.drararia.command.CommandRole;
import com.drararia.command.CommandScript;
import com.drararia.command.CommandShop;
import com.drararia.command.CommandStash;
import com.drararia.command.CommandSubworld;
import com.drararia.command.CommandTrade;
import com.drararia.command.CommandWorld;
import com.drararia.command.CommandWorldBorderEx;
import com.drararia.command.CommandXtp;
import com.drararia.command.CommandZone;
import com.drararia.config.EcoConfig;
import com.drararia.content.ContentEvents;
import com.drararia.content.CustomContent;
import com.drararia.dates.DatesEvents;
import com.drararia.extra.ExtraEvents;
import com.drararia.games.GameEvents;
import com.drararia.gui.GuiHandler;
import com.drararia.integration.Integrations;
import com.drararia.inventory.InventoryEvents;
import com.drararia.menu.ChatPrompt;
import com.drararia.minigame.RaceEvents;
import com.drararia.network.PacketHandler;
import com.drararia.proxy.CommonProxy;
import com.drararia.region.RegionEvents;
import com.drararia.restrict.RestrictionEvents;
import com.drararia.role.RoleEvents;
import com.drararia.server.ServerEventHandler;
import com.drararia.server.ServerServices;
import com.drararia.subworld.PublishTracker;
import com.drararia.subworld.SubworldBorder;
import com.drararia.subworld.SubworldDims;
import com.drararia.subworld.SubworldEvents;
import com.drararia.subworld.SubworldLayers;
import com.drararia.subworld.SubworldPortals;
import com.drararia.subworld.SubworldTeams;
import com.drararia.subworld.TemplateEdits;
import com.drararia.ui.UiManager;
import com.drararia.util.Perms;
import com.drararia.v2.Features;
import com.drararia.world.WorldEvents;
import com.drararia.world.WorldRulesEvents;
import com.drararia.zone.PermitEvents;
import com.drararia.zone.ZoneEvents;

import java.io.File;
import java.util.Map;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.SidedProxy;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPostInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartedEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppingEvent;
import net.minecraftforge.fml.common.network.NetworkCheckHandler;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.relauncher.Side;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Точка входа DraraRia.
 *
 * FTB Quests и ComputerCraft подключаются рефлексией, только если соответствующий мод загружен.
 */
@Mod(modid = Ref.MODID, name = Ref.NAME, version = Ref.VERSION,
        acceptedMinecraftVersions = Ref.MC_VERSIONS,
        dependencies = Ref.DEPENDENCIES
)
public class DraraRia {

    /**
     * Forge fills this with the loaded mod object before any lifecycle event, and init passes it
     * to registerGuiHandler as the mod owning the GUIs.
     */
    @Mod.Instance(Ref.MODID)
    public static DraraRia INSTANCE;

    /**
     * Forge picks the class by side from the two names in Ref, so code here must only call methods
     * that CommonProxy itself declares.
     */
    @SidedProxy(clientSide = Ref.CLIENT_PROXY, serverSide = Ref.COMMON_PROXY)
    public static CommonProxy PROXY;

    /**
     * A single static logger named after Ref.NAME is shared by every lifecycle method and both
     * integration loaders.
     */
    public static final Logger LOG = LogManager.getLogger(Ref.NAME);

    static {
        // Универсальные вёдра для любых жидкостей, включая кастомные.
        FluidRegistry.enableUniversalBucket();
    }

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // Config lives in a subfolder named by the mod id inside the Forge config directory.
        File dir = new File(event.getModConfigurationDirectory(), Ref.MODID);
        // mkdirs is only tried when the folder is missing, and a failure is just logged, so
        // EcoConfig.init still receives a folder that may not exist.
        if (!dir.exists() && !dir.mkdirs()) {
            LOG.error("Не удалось создать папку конфигурации: {}", dir);
        }
        // EcoConfig is loaded first, and checkRemote later reads requireClientMod from it.
        EcoConfig.init(dir);
        SubworldDims.registerType();
        PacketHandler.init();
        CustomContent.registerFluids(); // до создания блоков
        CustomContent.createBlocks();   // блоки/предметы — раньше прокси
        PROXY.preInit(event);
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        // This relies on INSTANCE already being injected, which holds by init.
        NetworkRegistry.INSTANCE.registerGuiHandler(INSTANCE, new GuiHandler());

        MinecraftForge.EVENT_BUS.register(new ServerEventHandler());
        MinecraftForge.EVENT_BUS.register(new ChatPrompt.Handler());
        MinecraftForge.EVENT_BUS.register(new WorldEvents());
        MinecraftForge.EVENT_BUS.register(new RestrictionEvents());
        MinecraftForge.EVENT_BUS.register(new ZoneEvents());   // до RoleEvents
        MinecraftForge.EVENT_BUS.register(new ActivatorEvents());
        MinecraftForge.EVENT_BUS.register(new RoleEvents());
        MinecraftForge.EVENT_BUS.register(new InventoryEvents());
        MinecraftForge.EVENT_BUS.register(new RaceEvents());
        MinecraftForge.EVENT_BUS.register(new PermitEvents());
        MinecraftForge.EVENT_BUS.register(new DatesEvents());
        MinecraftForge.EVENT_BUS.register(new RegionEvents());
        MinecraftForge.EVENT_BUS.register(new ContentEvents());
        MinecraftForge.EVENT_BUS.register(new SubworldEvents());
        MinecraftForge.EVENT_BUS.register(new TemplateEdits.Events());
        MinecraftForge.EVENT_BUS.register(new UiManager.Events());
        MinecraftForge.EVENT_BUS.register(new WorldRulesEvents());
        MinecraftForge.EVENT_BUS.register(new ExtraEvents());
        MinecraftForge.EVENT_BUS.register(new PublishTracker());
        MinecraftForge.EVENT_BUS.register(new ClaimEvents());
        MinecraftForge.EVENT_BUS.register(new GameEvents());
        // These setup calls run after every listener above is on the bus, and the proxy init comes
        // last.
        SubworldPortals.install();
        Features.init();
        Perms.register();
        initQuestTasks();
        initComputerCraft();
        PROXY.init(event);
    }

    /**
     * Интеграция с ComputerCraft: класс CCIntegration вызывается рефлексией и только
     * если мод ComputerCraft загружен — так же, как интеграция с квестами.
     */
    private void initComputerCraft() {
        // Returning early means the integration class is never even looked up, so ComputerCraft
        // types are never resolved when that mod is absent.
        if (!net.minecraftforge.fml.common.Loader.isModLoaded("computercraft")) return;
        try {
            // Only a public static no-argument init is called. A missing method, an exception
            // inside init, or a linkage error all fall to the Throwable branch, so startup
            // continues either way.
            Class.forName("com.drararia.integration.computercraft.CCIntegration")
                    .getMethod("init").invoke(null);
        } catch (ClassNotFoundException e) {
            // Класса интеграции нет в сборке — продолжаем без периферии.
            LOG.warn("ComputerCraft найден, но мод собран без него (в libs/ не было jar " +
                    "ComputerCraft) — периферии не будет.");
        } catch (Throwable t) {
            // Throwable is caught rather than Exception so that Errors such as
            // NoClassDefFoundError from a mismatched API are also contained.
            LOG.error("Не удалось подключить периферию ComputerCraft (другая версия CC?)", t);
        }
    }

    /**
     * Условие «активация» доступно, только если загружен FTB Quests — класс
     * QuestActivation вызывается рефлексией за проверкой Loader.
     */
    private void initQuestTasks() {
        // The check uses the FTB Quests mod id, and the rest mirrors initComputerCraft.
        if (!Loader.isModLoaded("ftbquests")) return;
        try {
            Class.forName("com.drararia.integration.quests.QuestActivation")
                    .getMethod("init").invoke(null);
            // This is logged only when init returned without throwing.
            LOG.info("FTB Quests: добавлено условие «Активация»");
        } catch (ClassNotFoundException e) {
            LOG.warn("FTB Quests найден, но мод собран без него (папка libs/ была пуста) — " +
                    "условия «Активация» в квестах не будет. Команды на кнопках (/activator command) работают.");
        } catch (Throwable t) {
            LOG.error("Не удалось добавить условие «Активация» в FTB Quests (другая версия FTB Quests?)", t);
        }
    }

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {
        // Detection waits until postInit, when every other mod has finished its own init.
        Integrations.detect();
        PROXY.postInit(event);
    }

    /**
     * Клиент без DraraRia той же версии подключиться не сможет, если включён
     * {@code requireClientMod}.
     */
    @NetworkCheckHandler
    public boolean checkRemote(Map<String, String> mods, Side side) {
        // With the option off, any remote is accepted, even one without this mod. The side
        // argument is ignored, so the same rule applies both ways.
        if (!EcoConfig.requireClientMod) return true;
        String remote = mods.get(Ref.MODID);
        // Versions must match as exact strings. For example, a remote reporting "2.0.0-beta4"
        // against VERSION "2.0.0-beta4-quests" is rejected, and a missing entry gives null and is
        // rejected too.
        return remote != null && remote.equals(Ref.VERSION);
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        // New command objects are created on every server start, so none of them carries state
        // over from an earlier server.
        event.registerServerCommand(new CommandEco());
        event.registerServerCommand(new CommandBackup());
        event.registerServerCommand(new CommandTrade());
        event.registerServerCommand(new CommandShop());
        event.registerServerCommand(new CommandEcoAdmin());
        event.registerServerCommand(new CommandWorld());
        event.registerServerCommand(new CommandStash());
        event.registerServerCommand(new CommandZone());
        event.registerServerCommand(new CommandActivator());
        event.registerServerCommand(new CommandRole());
        event.registerServerCommand(new CommandXtp());
        event.registerServerCommand(new CommandBirthday());
        // The same command class is registered twice, and the constructor argument is what makes
        // them two separate commands.
        event.registerServerCommand(new CommandRegion("trigger"));
        event.registerServerCommand(new CommandRegion("portal"));
        event.registerServerCommand(new CommandScript());
        event.registerServerCommand(new CommandSubworld());
        event.registerServerCommand(new CommandWorldBorderEx());
        event.registerServerCommand(new com.drararia.economy.CommandOrders());
        event.registerServerCommand(new com.drararia.minigame.CommandRace());
        event.registerServerCommand(new com.drararia.cc.CommandEcoCC());
        event.registerServerCommand(new com.drararia.warp.CommandWarp());
        event.registerServerCommand(new com.drararia.claim.CommandClaim());
        event.registerServerCommand(new com.drararia.games.CommandGames());
        event.registerServerCommand(new com.drararia.extra.CommandWho());
        event.registerServerCommand(new com.drararia.extra.CommandRank());
        // Feature commands are added after the fixed list, still within serverStarting.
        Features.registerCommands(event);
        // Services start only after all commands are registered.
        ServerServices.onServerStarting(event.getServer());
    }

    // Правила предметов переиндексируются после загрузки всех модов.
    @Mod.EventHandler
    public void serverStarted(FMLServerStartedEvent event) {
        // Both steps here run in serverStarted, after serverStarting has registered every command,
        // including the Features ones, so the wrapping covers them all.
        com.drararia.restrict.ItemRules.reindex();
        // Оборачиваем обработчики команд после регистрации всех команд.
        com.drararia.role.CommandGate.wrapAll(com.drararia.server.ServerServices.server());
    }

    @Mod.EventHandler
    public void serverStopping(FMLServerStoppingEvent event) {
        // Stopping fires while the server is still running, before serverStopped clears the
        // subworld and UI state.
        ServerServices.onServerStopping();
    }

    @Mod.EventHandler
    public void serverStopped(FMLServerStoppedEvent event) {
        // Снимаем регистрации измерений и сбрасываем состояние подмиров и интерфейса.
        SubworldDims.unregisterAll();
        // Clearing these static states keeps them from carrying over into a later server start in
        // the same process.
        SubworldBorder.onServerStopped();
        SubworldTeams.reset();
        SubworldLayers.invalidateAll();
        com.drararia.ui.UiManager.reset();
    }
}
