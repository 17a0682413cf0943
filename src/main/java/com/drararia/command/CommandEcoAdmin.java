/*
 * Implements the server-side admin command "ecoadmin", which reads the first argument and hands
 * each subcommand to a static manager or to a private handler in this class. Small actions such as
 * reload, save, restart and announce are handled inline in the dispatcher. Larger ones have their
 * own methods: dates, inventories, config, block inspection, item restrictions, money test,
 * economy report and blacklist. Several handlers behave differently for a player and for the
 * console: a player gets an in-game screen or the block under the crosshair, and the console gets
 * chat listings or is refused. Tab completion mirrors the same subcommand tree.
 */
package com.drararia.command;

import com.drararia.DraraRia;
import com.drararia.activator.ActivatorManager;
import com.drararia.auction.AuctionManager;
import com.drararia.backup.BackupManager;
import com.drararia.config.ConfigHooks;
import com.drararia.config.ConfigScreen;
import com.drararia.config.EcoConfig;
import com.drararia.dates.DatesManager;
import com.drararia.dates.DatesScreen;
import com.drararia.dates.SpecialDate;
import com.drararia.economy.EconomyManager;
import com.drararia.integration.ApiScanner;
import com.drararia.integration.FTBQuestsBridge;
import com.drararia.integration.Integrations;
import com.drararia.integration.ReflectiveEconomy;
import com.drararia.inventory.InventoryGroups;
import com.drararia.network.PacketHandler;
import com.drararia.restrict.ItemRule;
import com.drararia.restrict.ItemRules;
import com.drararia.restrict.RestrictAction;
import com.drararia.restrict.RuleScreen;
import com.drararia.server.ItemBlacklist;
import com.drararia.server.LagReport;
import com.drararia.server.RestartScheduler;
import com.drararia.server.ServerServices;
import com.drararia.shop.ShopList;
import com.drararia.tile.TileMarket;
import com.drararia.tile.TileVending;
import com.drararia.tile.TileVendor;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.ItemKey;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.zone.ZoneManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;
import net.minecraftforge.common.config.Property;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/** Manage the server side of the mod. Requires op level 2, or admin rights
 * granted through Perms. */
public class CommandEcoAdmin extends CommandBase {

    @Override
    public String func_71517_b() {
        // This string is the word typed after the slash; every click command and hint built below
        // repeats it as "/ecoadmin".
        return "ecoadmin";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        // The same usage text is also sent for an empty argument list and for any unknown
        // subcommand, so new subcommands should be added here as well.
        return "/ecoadmin <reload|restart|cancelrestart|announce|lag|blacklist|restrict|save|info|ftbscan|blockinfo|adminshop|setowner|economy|moneytest|rewards|config|inventories|dates>";
    }

    @Override
    public int func_82362_a() {
        // Returns 2, the level named in the class comment; the check below can also let a sender
        // through without it.
        return 2;
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        // Access is granted when Perms.isAdmin accepts the sender, or otherwise when the
        // superclass check passes; either one is enough.
        return Perms.isAdmin(sender) || super.func_184882_a(server, sender);
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) {
        // With no arguments there is no subcommand to read, so the method stops here and never
        // touches args[0].
        if (args.length == 0) {
            ChatUtil.send(sender, "&cИспользование: &f" + func_71518_a(sender));
            return;
        }
        // The subcommand is lower-cased once, so "Reload" and "reload" both match the literal
        // comparisons below; later arguments keep their case.
        String sub = args[0].toLowerCase();

        if ("reload".equals(sub)) {
            // The reply text says this reloads the config, price list, blacklist and per-world
            // restrictions; the work itself is done by ServerServices.reloadAll.
            ServerServices.reloadAll();
            ChatUtil.send(sender, "&aКонфиг, прайс-лист, чёрный список и запреты по мирам перезагружены.");
            return;
        }

        if ("restart".equals(sub)) {
            // Defaults to 5 minutes when no number is given; a non-numeric value aborts with an
            // error message before anything is scheduled.
            int minutes = 5;
            if (args.length > 1) {
                try {
                    minutes = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    ChatUtil.send(sender, "&cНекорректное число минут.");
                    return;
                }
            }
            // Values are clamped to at least 1, so "restart 0" or "restart -3" both start a
            // 1-minute countdown. The sender is passed along so the scheduler can reply to them.
            RestartScheduler.startManualCountdown(Math.max(1, minutes), sender);
            return;
        }

        if ("cancelrestart".equals(sub)) {
            RestartScheduler.cancelCountdown(sender);
            return;
        }

        if ("announce".equals(sub)) {
            if (args.length < 2) {
                ChatUtil.send(sender, "&cИспользование: &f/ecoadmin announce <текст>");
                return;
            }
            StringBuilder text = new StringBuilder();
            // Rejoins the words after "announce" with single spaces, skipping the separator before
            // the first word. "announce hi all" broadcasts "hi all"; runs of spaces in the typed
            // text collapse to one.
            for (int i = 1; i < args.length; i++) text.append(i > 1 ? " " : "").append(args[i]);
            ChatUtil.broadcast(text.toString());
            return;
        }

        if ("lag".equals(sub)) {
            // The report is limited to 10 entries by the argument. Lines are sent raw, since they
            // already carry their own formatting.
            List<String> lines = LagReport.build(10);
            for (String line : lines) ChatUtil.sendRaw(sender, line);
            return;
        }

        if ("blacklist".equals(sub)) {
            blacklist(sender, args);
            return;
        }

        // These three subcommands all act on the block the player is looking at, so they share one
        // handler that receives the subcommand to pick the action.
        if ("blockinfo".equals(sub) || "adminshop".equals(sub) || "setowner".equals(sub)) {
            blockCommand(sender, args, sub);
            return;
        }

        if ("economy".equals(sub)) {
            economyReport(sender);
            return;
        }

        if ("moneytest".equals(sub)) {
            moneyTest(sender);
            return;
        }

        if ("restrict".equals(sub)) {
            restrictCommand(sender, args);
            return;
        }

        if ("rewards".equals(sub)) {
            // The rewards subcommand passes the full argument array on, so that handler sees
            // "rewards" at index 0.
            RewardsCommand.handle(sender, args);
            return;
        }

        if ("dates".equals(sub)) {
            datesCommand(sender, args);
            return;
        }

        // "inv" and "settings" below are aliases accepted here but not offered by tab completion.
        if ("inventories".equals(sub) || "inv".equals(sub)) {
            inventoriesCommand(sender, args);
            return;
        }

        if ("config".equals(sub) || "settings".equals(sub)) {
            configCommand(sender, args);
            return;
        }

        if ("ftbscan".equals(sub)) {
            List<String> lines = ApiScanner.report();
            for (String line : lines) {
                ChatUtil.sendRaw(sender, line);
                // The regex "§." removes each section sign together with the character after it,
                // so the chat colour codes do not reach the plain-text server log.
                DraraRia.LOG.info(line.replaceAll("§.", ""));
            }
            ChatUtil.send(sender, "&7Тот же список продублирован в лог сервера.");
            return;
        }

        if ("save".equals(sub)) {
            // The true flag is passed to ServerServices.saveAll, and the reply is sent after the
            // call returns.
            ServerServices.saveAll(true);
            ChatUtil.send(sender, "&aДанные DraraRia сохранены.");
            return;
        }

        if ("info".equals(sub)) {
            ChatUtil.send(sender, "&6=== DraraRia ===");
            // The provider decides how offline payouts are made: its supportsOffline answer is
            // shown as paying directly or going through a queue.
            ChatUtil.sendRaw(sender, " &7Экономика: &f" + EconomyManager.provider().getName()
                + " &7(офлайн-выплаты: "
                + (EconomyManager.provider().supportsOffline() ? "напрямую" : "через очередь") + ")");
            // Only the reflective bridge can describe its crediting mode, so this line appears
            // just for that provider and points the admin to the moneytest check.
            if (EconomyManager.provider() instanceof ReflectiveEconomy) {
                ChatUtil.sendRaw(sender, " &7Начисление: &f" + ((ReflectiveEconomy) EconomyManager.provider())
                    .describeMode() + " &7— проверить: &f/ecoadmin moneytest");
            }
            // Only a player has a balance of their own, so the console never sees this line.
            if (sender instanceof EntityPlayerMP) {
                EntityPlayerMP self = (EntityPlayerMP) sender;
                ChatUtil.sendRaw(sender, " &7Твой баланс по версии мода: &a"
                    + Fmt.money(EconomyManager.get(self.func_110124_au())));
            }
            ChatUtil.sendRaw(sender, " &7FTB: money=" + Integrations.ftbMoney
                + ", quests=" + Integrations.ftbQuests + " &7(мост квестов: "
                + (FTBQuestsBridge.isAvailable() ? "&aактивен" : "&8нет") + "&7)");
            ChatUtil.sendRaw(sender, " &7Прайс-лист: &f" + ShopList.get().size() + " позиций");
            ChatUtil.sendRaw(sender, " &7Запреты по мирам: &f" + ItemRules.all().size()
                + " &7| зоны: &f" + ZoneManager.all().size() + " &7| кнопки с названиями: &f"
                + ActivatorManager.all().size() + " &7(условие «Активация»: "
                + (ActivatorManager.hasQuestListener() ? "&aподключено" : "&8нет") + "&7)");
            ChatUtil.sendRaw(sender, " &7Чёрный список: &f" + ItemBlacklist.list().size()
                + (EcoConfig.blacklistEnabled ? "" : " &8(выключен)"));
            ChatUtil.sendRaw(sender, " &7Бэкапы: &f" + BackupManager.listBackups().size()
                + " (" + Fmt.bytes(BackupManager.totalSize()) + ")");
            // TPS is formatted with one decimal, so 19.96 prints as 20.0.
            ChatUtil.sendRaw(sender, String.format(" &7TPS: &f%.1f", LagReport.tps()));
            long next = RestartScheduler.nextRestart();
            // The restart line is shown only when nextRestart returns a positive timestamp. The
            // remaining time is that timestamp minus the current wall-clock time in milliseconds.
            if (next > 0) {
                ChatUtil.sendRaw(sender, " &7Перезапуск: &f" + Fmt.timestamp(next)
                    + " &7(через " + Fmt.duration(next - System.currentTimeMillis()) + ")");
            }
            return;
        }

        // Any subcommand not matched above ends here with the usage text.
        ChatUtil.send(sender, "&cИспользование: &f" + func_71518_a(sender));
    }

    /** /ecoadmin dates — list or edit the special calendar dates. */
    private void datesCommand(ICommandSender sender, String[] args) {
        // With no action word, a player gets the dates screen. The console instead gets a text
        // listing with the enabled flag and the syntax for editing.
        if (args.length == 1) {
            if (sender instanceof EntityPlayerMP) {
                DatesScreen.open((EntityPlayerMP) sender);
                return;
            }
            ChatUtil.send(sender, "&6=== Значимые даты (" + (EcoConfig.datesEnabled ? "вкл" : "выкл") + ") ===");
            for (SpecialDate d : DatesManager.dates()) {
                ChatUtil.sendRaw(sender, " &f" + d.id + " &7" + d.dateText()
                    + " «" + d.name + "» монет: " + d.money + (d.enabled ? "" : " (выкл)"));
            }
            ChatUtil.sendRaw(sender, "&7/ecoadmin dates add <дд.мм> <название> | remove <id> | money <id> <сумма> | toggle <id>");
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        // Each action needs an argument after it. "add" with no date falls through to the usage
        // message at the end instead of creating anything.
        if ("add".equals(action) && args.length > 2) {
            // The name is built by the superclass helper from the arguments starting at index 3.
            // With only a date given, the name is an empty string. A null from create means the
            // date text was not understood.
            SpecialDate created = DatesManager.create(args[2], args.length > 3 ? func_180529_a(args, 3) : "");
            ChatUtil.send(sender, created == null
                ? "&cНе понял дату (дд.мм)." : "&aСоздано: &f" + created.id + " " + created.dateText());
            return;
        }
        if ("remove".equals(action) && args.length > 2) {
            ChatUtil.send(sender, DatesManager.remove(args[2]) ? "&aУдалено." : "&cНет такой даты.");
            return;
        }
        // Money and toggle share the id lookup, so an unknown id gets the same reply for both.
        if (("money".equals(action) || "toggle".equals(action)) && args.length > 2) {
            SpecialDate date = DatesManager.get(args[2]);
            if (date == null) {
                ChatUtil.send(sender, "&cНет такой даты.");
                return;
            }
            if ("toggle".equals(action)) {
                date.enabled = !date.enabled;
            } else {
                try {
                    // With no amount given, the literal "x" is parsed so the missing value hits
                    // the same NumberFormatException path as a non-number. Negative amounts are
                    // clamped to 0, so "money id -50" stores 0.
                    date.money = Math.max(0, Long.parseLong(args.length > 3 ? args[3] : "x"));
                } catch (NumberFormatException e) {
                    ChatUtil.send(sender, "&cНужно число.");
                    return;
                }
            }
            // Reached only after a field of the date was changed. The add and remove branches
            // return earlier and rely on DatesManager.create and DatesManager.remove alone.
            DatesManager.changed();
            ChatUtil.send(sender, "&aГотово: &f" + date.id + " монет " + date.money
                + (date.enabled ? "" : " (выкл)"));
            return;
        }
        ChatUtil.send(sender, "&cИспользование: &f/ecoadmin dates [add <дд.мм> <название> | remove <id> | money <id> <сумма> | toggle <id>]");
    }

    /** /ecoadmin inventories [ник] — show the separate-inventory groups. */
    private void inventoriesCommand(ICommandSender sender, String[] args) {
        ChatUtil.send(sender, "&6=== Раздельные инвентари: "
            + (EcoConfig.invEnabled ? "&aвключены" : "&cвыключены") + " &6===");
        // Lists each named group with its worlds. Worlds not listed in any group fall into the
        // implicit "default" group printed next.
        for (Map.Entry<String, List<String>> e : InventoryGroups.groups().entrySet()) {
            ChatUtil.sendRaw(sender, " &f" + e.getKey() + "&7: " + String.join(", ", e.getValue()));
        }
        ChatUtil.sendRaw(sender, " &fdefault&7: все остальные миры");
        ChatUtil.sendRaw(sender, " &8Настройка: /ecoadmin config → «Раздельные инвентари» (inventories.groups)");
        // The optional nickname adds a per-player line. An unknown name aborts after the group
        // list has already been sent.
        if (args.length > 1) {
            UUID id = PlayerUtil.uuidOf(args[1]);
            if (id == null) {
                ChatUtil.send(sender, "&cИгрок &f" + args[1] + " &cне найден.");
                return;
            }
            EntityPlayerMP online = PlayerUtil.online(id);
            // The live group can only be read from an online player, so an offline one shows "?".
            // Stored groups come from InventoryGroups by UUID and work either way.
            ChatUtil.sendRaw(sender, " &7" + args[1] + ": сейчас у игрока вещи группы &f"
                + (online == null ? "? (не в сети)" : InventoryGroups.liveGroup(online))
                + "&7, сохранены: &f" + String.join(", ", InventoryGroups.storedGroups(id)));
        }
    }

    /** /ecoadmin config — opens the config screen in game, or lists, reads and changes values from chat. */
    private void configCommand(ICommandSender sender, String[] args) {
        // Without further arguments a player gets the config screen, while the console gets the
        // category names and the syntax.
        if (args.length == 1) {
            if (sender instanceof EntityPlayerMP) {
                ConfigScreen.open((EntityPlayerMP) sender);
            } else {
                ChatUtil.send(sender, "&6Разделы: &f" + String.join(", ", EcoConfig.raw().getCategoryNames()));
                ChatUtil.sendRaw(sender, "&7/ecoadmin config list <раздел> | get <раздел> <ключ> | set <раздел> <ключ> <значение> | reset <раздел> <ключ>");
            }
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        if ("list".equals(action)) {
            if (args.length < 3) {
                ChatUtil.send(sender, "&6Разделы: &f" + String.join(", ", EcoConfig.raw().getCategoryNames()));
                return;
            }
            // Category names are lower-cased before lookup, and the same is done below for
            // get/set/reset. Keys, by contrast, are used exactly as typed.
            String category = args[2].toLowerCase(Locale.ROOT);
            if (!EcoConfig.raw().hasCategory(category)) {
                ChatUtil.send(sender, "&cНет раздела &f" + category);
                return;
            }
            ChatUtil.send(sender, "&6=== " + ConfigScreen.titleOf(category) + " (" + category + ") ===");
            for (net.minecraftforge.common.config.Property property
                : EcoConfig.raw().getCategory(category).getOrderedValues()) {
                // Properties hidden by EcoConfig are skipped in the listing. They can still be
                // read or set by name through get and set.
                if (EcoConfig.isHidden(category, property.getName())) continue;
                // Non-default values also show their default, so an admin can see what a reset
                // would restore.
                ChatUtil.sendRaw(sender, " &f" + property.getName() + " &7= &e"
                    + EcoConfig.display(property) + (property.isDefault() ? ""
                    : " &8(по умолч.: " + EcoConfig.displayDefault(property) + ")"));
            }
            return;
        }
        // Get, set and reset all need at least a category and a key (four words). Any other action
        // word also lands on this usage message.
        if (args.length < 4 || !("get".equals(action) || "set".equals(action) || "reset".equals(action))) {
            ChatUtil.send(sender, "&cИспользование: &f/ecoadmin config [list <раздел> | get|reset <раздел> <ключ> | set <раздел> <ключ> <значение>]");
            return;
        }
        String category = args[2].toLowerCase(Locale.ROOT);
        String key = args[3];
        // A null here covers both an unknown category and an unknown key, so one message handles
        // both and suggests the list command.
        Property property = EcoConfig.property(category, key);
        if (property == null) {
            ChatUtil.send(sender, "&cНет параметра &f" + category + "." + key + " &7(список: /ecoadmin config list " + category + ")");
            return;
        }
        if ("get".equals(action)) {
            ChatUtil.send(sender, "&f" + category + "." + key + " &7= &e" + EcoConfig.display(property));
            // The property comment is printed only when it is present and non-empty.
            if (property.getComment() != null && !property.getComment().isEmpty()) {
                ChatUtil.sendRaw(sender, " &7" + property.getComment());
            }
            return;
        }
        if ("reset".equals(action)) {
            EcoConfig.reset(category, key);
            // After a reset, ConfigHooks.apply runs for the whole category, as it also does after
            // a successful set. The reply reads the property back by name to show the value now in
            // effect.
            ConfigHooks.apply(category);
            ChatUtil.send(sender, "&a" + category + "." + key + " = &f"
                + EcoConfig.display(EcoConfig.property(category, key)) + " &7(по умолчанию)");
            return;
        }
        if (args.length < 5) {
            ChatUtil.send(sender, "&cУкажи значение. Для списков — строки через «;».");
            return;
        }
        // The value is built by the superclass helper from the words starting at index 4, so
        // values containing spaces survive. setChecked returns null on success and an error text
        // on rejection; rejected values skip the hook.
        String error = EcoConfig.setChecked(category, key, func_180529_a(args, 4));
        if (error != null) {
            ChatUtil.send(sender, "&cНе записано: " + error);
            return;
        }
        ConfigHooks.apply(category);
        ChatUtil.send(sender, "&aГотово: &f" + category + "." + key + " = "
            + EcoConfig.display(EcoConfig.property(category, key)));
    }

    /** Works with the DraraRia block under the admin's crosshair (up to 8 blocks away). */
    private void blockCommand(ICommandSender sender, String[] args, String sub) {
        // These subcommands need a crosshair target, so a console sender is refused before
        // anything else.
        if (!(sender instanceof EntityPlayerMP)) {
            ChatUtil.send(sender, "&cЭти команды работают только в игре: посмотри на блок.");
            return;
        }
        EntityPlayerMP player = (EntityPlayerMP) sender;
        // lookingAt is given a reach of 8.0 blocks and returns null when nothing is targeted
        // within it.
        BlockPos pos = PlayerUtil.lookingAt(player, 8.0);
        if (pos == null) {
            ChatUtil.send(sender, "&cПосмотри на блок (не дальше 8 блоков).");
            return;
        }
        TileEntity te = player.field_70170_p.func_175625_s(pos);

        // Non-vending tiles are handled first. Vendor and market blocks support only setowner; any
        // other subcommand, including adminshop, prints their info card.
        if (!(te instanceof TileVending)) {
            if (te instanceof TileVendor) {
                TileVendor vendor = (TileVendor) te;
                if ("setowner".equals(sub)) {
                    // Exactly one of the three tile arguments is non-null in every call, which
                    // tells setOwner which block to update.
                    setOwner(sender, args, null, vendor, null);
                    return;
                }
                ChatUtil.send(sender, "&6=== Склад продавца ===");
                ChatUtil.sendRaw(sender, " &7Владелец: &f" + vendor.getOwnerName());
                ChatUtil.sendRaw(sender, " &7Заработано: &2" + Fmt.money(vendor.getEarnedTotal()));
                return;
            }
            if (te instanceof TileMarket) {
                TileMarket market = (TileMarket) te;
                if ("setowner".equals(sub)) {
                    setOwner(sender, args, null, null, market);
                    return;
                }
                ChatUtil.send(sender, "&6=== Торговый терминал ===");
                ChatUtil.sendRaw(sender, " &7Получатель денег: &f" + market.getOwnerName());
                ChatUtil.sendRaw(sender, " &7Заработано: &2" + Fmt.money(market.getEarnedTotal())
                    + " &7| автопродажа: &f" + (market.isAutoSell() ? "вкл" : "выкл"));
                return;
            }
            ChatUtil.send(sender, "&cЭто не блок DraraRia.");
            return;
        }
        TileVending vending = (TileVending) te;

        if ("adminshop".equals(sub)) {
            // The config switch is checked before toggling, so a disabled setting also blocks
            // turning an admin shop back into a normal one.
            if (!EcoConfig.vendingAllowAdminShops) {
                ChatUtil.send(sender, "&cАдминские автоматы отключены в конфиге.");
                return;
            }
            // Flips the current state. The reply reads the state back after the change: admin
            // stock is endless and payments vanish, as the message says.
            vending.setAdminShop(!vending.isAdminShop());
            ChatUtil.send(sender, vending.isAdminShop()
                ? "&dАвтомат стал админским: товар бесконечный, деньги исчезают."
                : "&aАвтомат снова обычный.");
            return;
        }

        if ("setowner".equals(sub)) {
            setOwner(sender, args, vending, null, null);
            return;
        }

        ChatUtil.send(sender, "&6=== Блок продажи ===");
        ChatUtil.sendRaw(sender, " &7Владелец: &f" + vending.getOwnerName()
            + (vending.isAdminShop() ? " &d(админский)" : ""));
        // An empty sample stack shows a placeholder instead of an item name.
        ChatUtil.sendRaw(sender, " &7Товар: &f" + (vending.getSample().func_190926_b()
            ? "не задан" : vending.getSample().func_82833_r()) + " x" + vending.getAmount()
            + " &7за &e" + Fmt.money(vending.getPrice()));
        ChatUtil.sendRaw(sender, " &7Остаток: &f" + vending.countStock()
            + " &7| в кассе: &2" + Fmt.money(vending.getStoredMoney())
            + " &7| продано: &f" + vending.getSoldTotal());
        // Reports the side used by automation input, which the message ties to the red dot on the
        // block.
        ChatUtil.sendRaw(sender, " &7Вход автоматики: &f" + vending.backSide().func_176610_l()
            + " &7(красная точка)");
    }

    private void setOwner(ICommandSender sender, String[] args, TileVending vending, TileVendor vendor, TileMarket market) {
        // The nickname is args[1] because the subcommand itself is args[0]; no later argument is
        // read.
        if (args.length < 2) {
            ChatUtil.send(sender, "&cИспользование: &f/ecoadmin setowner <ник>");
            return;
        }
        // The name is resolved to a UUID before anything changes, so an unknown player leaves the
        // block untouched.
        UUID owner = PlayerUtil.uuidOf(args[1]);
        if (owner == null) {
            ChatUtil.send(sender, "&cИгрок &f" + args[1] + " &cне найден.");
            return;
        }
        // The UUID is stored together with the name exactly as typed, and that name is what the
        // info cards display afterwards.
        if (vending != null) vending.setOwner(owner, args[1]);
        else if (vendor != null) vendor.setOwner(owner, args[1]);
        else if (market != null) market.setOwner(owner, args[1]);
        ChatUtil.send(sender, "&aНовый владелец блока: &f" + args[1]);
    }

    /** /ecoadmin restrict — list, edit (opens the rule screen for the held item)
     * or remove item restrictions per world. */
    private void restrictCommand(ICommandSender sender, String[] args) {
        // A missing action becomes the empty string. This matches none of the named branches and
        // leads to the held-item editor at the end.
        String action = args.length > 1 ? args[1].toLowerCase() : "";
        // Stays null for the console. List, reload, remove and mods work without a player;
        // everything after the check below needs one.
        EntityPlayerMP player = sender instanceof EntityPlayerMP ? (EntityPlayerMP) sender : null;

        if ("list".equals(action)) {
            List<ItemRule> rules = ItemRules.all();
            ChatUtil.send(sender, "&6=== Частичные запреты (" + rules.size() + ") ===");
            if (rules.isEmpty()) {
                ChatUtil.sendRaw(sender, " &7пусто. Возьми предмет в руку и напиши &f/ecoadmin restrict");
            }
            for (int i = 0; i < rules.size(); i++) {
                ItemRule rule = rules.get(i);
                String name = rule.title();
                ITextComponent line = ChatUtil.component(" &f" + name
                    + " &c[" + rule.describeDeny() + "] &7" + rule.describeWorlds());
                // Each line runs "restrict edit <key>" when clicked. Key and click hint appear on
                // hover, so the rule opens without retyping its key.
                line.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/ecoadmin restrict edit " + rule.item));
                line.func_150256_b().func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    ChatUtil.component("&7" + rule.item + "\n&eКлик — открыть редактор")));
                ChatUtil.send(sender, line);
            }
            return;
        }
        if ("reload".equals(action)) {
            ItemRules.load();
            ChatUtil.send(sender, "&aЗапреты перечитаны: &f" + ItemRules.all().size() + " правил");
            return;
        }
        if ("remove".equals(action)) {
            String key = args.length > 2 ? args[2] : "";
            // Without an explicit key, the held item is used. If an existing rule matches the
            // stack, that rule's stored key is removed; otherwise the stack's exact key is tried,
            // which reports that no such rule exists.
            if (key.isEmpty() && player != null && !player.func_184614_ca().func_190926_b()) {
                ItemStack held = player.func_184614_ca();
                ItemRule found = ItemRules.findFor(held, ruleKey(held));
                key = found == null ? ruleKey(held) : found.item;
            }
            // Also reached from the console or with an empty hand when no key was typed.
            if (key.isEmpty()) {
                ChatUtil.send(sender, "&cИспользование: &f/ecoadmin restrict remove <ключ> &7или с предметом в руке");
                return;
            }
            ChatUtil.send(sender, ItemRules.remove(key)
                ? "&aПравило &f" + key + " &aудалено." : "&cПравила &f" + key + " &cнет.");
            return;
        }
        if ("mods".equals(action)) {
            listMods(sender);
            return;
        }
        if (player == null) {
            ChatUtil.send(sender, "&cРедактор открывается только в игре. Файл: config/drararia/restrictions.json");
            return;
        }
        // "edit" with an argument starting with "@" is sent to the mod branch. The input is
        // stripped of every "@", trimmed and lower-cased before the loaded-mod check.
        if ("mod".equals(action) || ("edit".equals(action) && args.length > 2 && args[2].startsWith("@"))) {
            String modId = args.length > 2 ? args[2].replace("@", "").trim().toLowerCase(Locale.ROOT) : "";
            if (modId.isEmpty() || !Loader.isModLoaded(modId)) {
                ChatUtil.send(sender, modId.isEmpty() ? "&cИспользование: &f/ecoadmin restrict mod <modid>"
                    : "&cМод &f" + modId + " &cне загружен. Список: &f/ecoadmin restrict mods");
                return;
            }
            String key = ItemRules.modKey(modId);
            // Only a missing rule is created, and it starts with every RestrictAction denied.
            // Reopening a mod whose rule was already edited keeps those edits.
            if (ItemRules.exact(key) == null) {
                ItemRule rule = ItemRules.getOrCreate(key);
                for (RestrictAction a : RestrictAction.values()) rule.setDenied(a, true);
                ItemRules.changed();
            }
            // Mod rules have no single item, so the screen gets the empty stack as its sample.
            new RuleScreen(player, key, ItemStack.field_190927_a).open();
            return;
        }
        if ("edit".equals(action) && args.length > 2) {
            String key = args[2];
            // An invalid key aborts. A valid one is passed on in serialized form with a one-item
            // stack built from it.
            ItemKey parsed = ItemKey.parse(key);
            if (!parsed.isValid()) {
                ChatUtil.send(sender, "&cПредмет &f" + key + " &cне найден.");
                return;
            }
            new RuleScreen(player, parsed.serialize(), parsed.toStack(1)).open();
            return;
        }
        ItemStack held = player.func_184614_ca();
        if (held.func_190926_b()) {
            ChatUtil.send(sender, "&eВозьми предмет в руку и напиши &f/ecoadmin restrict&e — откроется редактор запретов.");
            ChatUtil.sendRaw(sender, " &7Ещё: &f/ecoadmin restrict list | edit <ключ> | remove [ключ] | reload");
            ChatUtil.sendRaw(sender, " &7Выключить мод в мирах: &f/ecoadmin restrict mod <modid> &7(список: &f/ecoadmin restrict mods&7)");
            return;
        }
        // Same lookup as in remove: an existing matching rule is edited under its stored key,
        // otherwise a new rule is keyed to this exact stack.
        ItemRule existing = ItemRules.findFor(held, ruleKey(held));
        new RuleScreen(player, existing == null ? ruleKey(held) : existing.item, held).open();
    }

    /** Mods that actually have items — opening one creates an all-deny rule for the mod. */
    private void listMods(ICommandSender sender) {
        Map<String, Integer> items = new HashMap<>();
        // Counts registered items per namespace. A mod with ten items maps its id to 10; ids
        // without items never enter the map.
        for (ResourceLocation id : ForgeRegistries.ITEMS.getKeys()) {
            Integer n = items.get(id.func_110624_b());
            items.put(id.func_110624_b(), n == null ? 1 : n + 1);
        }
        List<ModContainer> mods = new ArrayList<>(Loader.instance().getActiveModList());
        ChatUtil.send(sender, "&6=== Моды (клик — выключить в мирах) ===");
        for (ModContainer mod : mods) {
            String id = mod.getModId();
            Integer count = items.get(id);
            // Skips mods with no items and the two ids "minecraft" and "drararia". Mods keep the
            // order of the active mod list.
            if (count == null || id.equals("minecraft") || id.equals("drararia")) continue;
            ItemRule rule = ItemRules.exact(ItemRules.modKey(id));
            ITextComponent line = ChatUtil.component(" &f" + mod.getName() + " &8(" + id
                + ") &7предметов: &f" + count
                + (rule == null ? "" : " &c[" + rule.describeDeny() + "] &7" + rule.describeWorlds()));
            line.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                "/ecoadmin restrict mod " + id));
            ChatUtil.send(sender, line);
        }
    }

    /** Exact stack key a fresh rule for this item would use (empty for a null
     * or empty stack). */
    private static String ruleKey(ItemStack held) {
        if (held == null || held.func_190926_b()) return "";
        // Passes the negation of held.func_77984_f() as the third argument to ItemKey.of, whereas
        // the blacklist below always passes true there.
        return ItemKey.of(held, false, !held.func_77984_f()).serialize();
    }

    /** Checks the economy provider on the sender's own balance: adds 1, takes 1
     * and compares the balances read back. */
    private void moneyTest(ICommandSender sender) {
        if (!(sender instanceof EntityPlayerMP)) {
            ChatUtil.send(sender, "&cЗапусти в игре: проверка идёт на твоём балансе.");
            return;
        }
        UUID id = ((EntityPlayerMP) sender).func_110124_au();
        long before = EconomyManager.get(id);
        // The message explains the refusal: at zero, adding and setting give the same result, so
        // the check could not tell them apart and needs a positive balance.
        if (before <= 0) {
            ChatUtil.send(sender, "&eНа твоём балансе 0 — при нуле «прибавить» и «установить»"
                + " дают одно и то же. Положи себе немного денег и повтори проверку.");
            return;
        }
        // Give, read, take, read happens in that order, so each step's effect is seen on its own.
        // With 100 at the start, a working provider yields 101, then true, then 100.
        EconomyManager.give(id, 1);
        long afterGive = EconomyManager.get(id);
        boolean took = EconomyManager.take(id, 1);
        long afterTake = EconomyManager.get(id);
        // All three conditions must hold, so a take that reports success but leaves the balance
        // wrong still counts as an error. After a correct run the balance is back where it
        // started.
        boolean ok = afterGive == before + 1 && took && afterTake == before;

        ChatUtil.send(sender, "&6=== Проверка денег (" + EconomyManager.provider().getName() + ") ===");
        ChatUtil.sendRaw(sender, " &7Было: &f" + Fmt.money(before) + " &7→ +1 → &f"
            + Fmt.money(afterGive) + " &7→ -1 → &f" + Fmt.money(afterTake));
        ChatUtil.sendRaw(sender, ok
            ? " &aOK: деньги прибавляются и списываются правильно."
            : " &cОШИБКА: баланс меняется неправильно. Поставь economy_provider=internal"
            + " или пришли лог сервера (строки 'Мост экономики').");
        // The balance was changed twice, so the player's state is sent to the client again after
        // the report.
        PacketHandler.sendPlayerState((EntityPlayerMP) sender);
    }

    /** Money supply report over the internal ledger (works with console too). */
    private void economyReport(ICommandSender sender) {
        // Totals come from the internal ledger even when another provider is active. The provider
        // line below only names the active source.
        Map<UUID, Long> balances = EconomyManager.internal().view();
        long total = 0;
        // Null balances count as zero, and the sum is kept in a long.
        for (Long value : balances.values()) total += value == null ? 0 : value;
        // Clamped to 1 so an empty ledger divides as 0 / 1 = 0 instead of throwing. The account
        // count printed below uses the real size.
        int accounts = Math.max(1, balances.size());
        ChatUtil.send(sender, "&6=== Экономика ===");
        ChatUtil.sendRaw(sender, " &7Источник денег: &f" + EconomyManager.provider().getName());
        ChatUtil.sendRaw(sender, " &7Счетов: &f" + balances.size());
        ChatUtil.sendRaw(sender, " &7Всего в обороте: &2" + Fmt.money(total));
        // Integer division truncates: 1000 spread over 3 accounts shows 333.
        ChatUtil.sendRaw(sender, " &7В среднем на игрока: &f" + Fmt.money(total / accounts));
        ChatUtil.sendRaw(sender, " &7Лотов на аукционе: &f" + AuctionManager.all().size());
        // Up to five entries from EconomyManager.top are ranked 1 to 5. Names come from
        // PlayerUtil.nameOf by UUID.
        List<Map.Entry<UUID, Long>> top = EconomyManager.top(5);
        for (int i = 0; i < top.size(); i++) {
            ChatUtil.sendRaw(sender, " &e" + (i + 1) + ". &f"
                + PlayerUtil.nameOf(top.get(i).getKey()) + " &7- &2"
                + Fmt.money(top.get(i).getValue()));
        }
    }

    private void blacklist(ICommandSender sender, String[] args) {
        // With no action the subcommand lists, so a bare "blacklist" shows the contents.
        String action = args.length > 1 ? args[1].toLowerCase() : "list";
        if ("list".equals(action)) {
            List<String> list = ItemBlacklist.list();
            ChatUtil.send(sender, "&6=== Чёрный список (" + list.size() + ") ===");
            // Prints at most the first 30 entries, while the header still shows the full count.
            for (int i = 0; i < list.size() && i < 30; i++) ChatUtil.sendRaw(sender, " &f" + list.get(i));
            if (list.isEmpty()) ChatUtil.sendRaw(sender, " &7пусто");
            return;
        }
        if ("add".equals(action)) {
            // The key is taken as typed, with no item lookup. Only when it is omitted does a
            // player's held item supply it.
            String key = args.length > 2 ? args[2] : null;
            if (key == null) {
                if (!(sender instanceof EntityPlayerMP)) {
                    ChatUtil.send(sender, "&cИз консоли укажи id: /ecoadmin blacklist add <modid:item@meta>");
                    return;
                }
                ItemStack held = ((EntityPlayerMP) sender).func_184614_ca();
                if (held.func_190926_b()) {
                    ChatUtil.send(sender, "&cВозьми предмет в руку.");
                    return;
                }
                // Keyed with the third ItemKey flag set to true, unlike ruleKey, which varies it
                // by stack.
                key = ItemKey.of(held, false, true).serialize();
            }
            // The entry is added even while the blacklist is disabled. The reply then warns that
            // it has no effect until enabled in the config.
            ItemBlacklist.add(key);
            ChatUtil.send(sender, "&aДобавлено: &f" + key
                + (EcoConfig.blacklistEnabled ? "" : " &e(чёрный список выключен в конфиге!)"));
            return;
        }
        if ("remove".equals(action)) {
            if (args.length < 3) {
                ChatUtil.send(sender, "&cИспользование: &f/ecoadmin blacklist remove <ключ>");
                return;
            }
            // Removal needs the exact stored key; nothing is derived from the held item here.
            ChatUtil.send(sender, ItemBlacklist.remove(args[2]) ? "&aУдалено." : "&cНе найдено.");
            return;
        }
        ChatUtil.send(sender, "&cИспользование: &f/ecoadmin blacklist <add|remove|list>");
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args,
                                       @javax.annotation.Nullable BlockPos targetPos) {
        if (args.length == 1) {
            // Offers only the primary names; aliases such as "inv" and "settings" still work when
            // typed.
            return func_71530_a(args, new String[]{"reload", "restart", "cancelrestart", "announce",
                "lag", "blacklist", "save", "info", "ftbscan", "blockinfo", "adminshop", "setowner", "economy", "moneytest", "restrict", "rewards", "config", "inventories", "dates"});
        }
        if (args.length == 2 && "blacklist".equalsIgnoreCase(args[0])) {
            return func_71530_a(args, new String[]{"add", "remove", "list"});
        }
        // This branch returns for every argument count, so "config" never reaches the rules below.
        // Keys are suggested only for get/set/reset and only when the category exists.
        if ("config".equalsIgnoreCase(args[0])) {
            if (args.length == 2) return func_71530_a(args, new String[]{"list", "get", "set", "reset"});
            if (args.length == 3) return func_175762_a(args, EcoConfig.raw().getCategoryNames());
            if (args.length == 4 && !"list".equalsIgnoreCase(args[1])
                && EcoConfig.raw().hasCategory(args[2].toLowerCase(Locale.ROOT))) {
                return func_175762_a(args, EcoConfig.raw()
                    .getCategory(args[2].toLowerCase(Locale.ROOT)).getValues().keySet());
            }
            return new ArrayList<>();
        }
        if (args.length == 2 && "rewards".equalsIgnoreCase(args[0])) {
            return func_71530_a(args, new String[]{"playtime", "daily", "afk", "reset"});
        }
        if (args.length == 3 && "rewards".equalsIgnoreCase(args[0])
            && ("playtime".equalsIgnoreCase(args[1]) || "daily".equalsIgnoreCase(args[1]))) {
            // Daily and playtime share their on, off, money and item options. Daily adds "streak",
            // while playtime adds "minutes".
            return "daily".equalsIgnoreCase(args[1])
                ? func_71530_a(args, new String[]{"on", "off", "money", "streak", "item"})
                : func_71530_a(args, new String[]{"on", "off", "minutes", "money", "item"});
        }
        // The third word is checked, not the second, so this covers "rewards playtime item" and
        // "rewards daily item".
        if (args.length == 4 && "rewards".equalsIgnoreCase(args[0]) && "item".equalsIgnoreCase(args[2])) {
            return func_71530_a(args, new String[]{"add", "clear", "list"});
        }
        if (args.length == 3 && "rewards".equalsIgnoreCase(args[0]) && "reset".equalsIgnoreCase(args[1])) {
            // For "rewards reset" the third word is completed from server.func_71213_z().
            return func_71530_a(args, server.func_71213_z());
        }
        if (args.length == 2 && "restrict".equalsIgnoreCase(args[0])) {
            return func_71530_a(args, new String[]{"list", "edit", "remove", "reload", "mod", "mods"});
        }
        if (args.length == 3 && "restrict".equalsIgnoreCase(args[0]) && "mod".equalsIgnoreCase(args[1])) {
            // All active mods are offered, including those without items, which listMods hides.
            List<String> ids = new ArrayList<>();
            for (ModContainer mod : Loader.instance().getActiveModList()) ids.add(mod.getModId());
            return func_175762_a(args, ids);
        }
        if (args.length == 3 && "restrict".equalsIgnoreCase(args[0])
            && ("edit".equalsIgnoreCase(args[1]) || "remove".equalsIgnoreCase(args[1]))) {
            List<String> keys = new ArrayList<>();
            // Edit and remove both complete from the stored keys of existing rules.
            for (ItemRule rule : ItemRules.all()) keys.add(rule.item);
            return func_175762_a(args, keys);
        }
        // Any other position gets an empty, mutable list instead of null.
        return new ArrayList<>();
    }
}
