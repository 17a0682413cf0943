/*
 * Runs a chat command with subcommands for an in-game economy. The first argument picks a private
 * handler, which checks its inputs, calls EconomyManager, MoneyRequests or PlaytimeRewards, and
 * replies in chat using colour-coded strings. Handlers that change balances then call
 * PacketHandler.sendPlayerState for each affected player who is online. The word "take" does two
 * jobs: for a player it sends a money request to another player, while the console, or an admin
 * who adds a trailing "force", debits the balance directly. Tab completion offers the subcommand
 * words and hides give and set from non-admins.
 */
package com.drararia.command;

import com.drararia.config.EcoConfig;
import com.drararia.economy.EconomyManager;
import com.drararia.economy.MoneyRequests;
import com.drararia.economy.MoneyRequestsScreen;
import com.drararia.economy.StatsStore;
import com.drararia.network.PacketHandler;
import com.drararia.server.PlaytimeRewards;
import com.drararia.ui.Ui;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public class CommandEco extends CommandBase {

    @Override public String func_71517_b() { return "eco"; }
    @Override public List<String> func_71514_a() { return Arrays.asList("money", "balance", "bal"); }
    @Override public String func_71518_a(ICommandSender sender) { return "/eco [balance|pay|take|accept|deny|requests|top|daily|give|set]"; }
    @Override public int func_82362_a() { return 0; }
    /**
     * Returning true for every sender leaves all admin restriction to the Perms.isAdmin checks
     * inside the handlers below.
     */
    @Override public boolean func_184882_a(MinecraftServer server, ICommandSender sender) { return true; }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        // Balance aliases are matched case-insensitively here, before lowercasing, and an empty
        // argument list also shows the balance; every later match uses the lowercased sub.
        if (args.length == 0 || "balance".equalsIgnoreCase(args[0]) || "bal".equalsIgnoreCase(args[0])) { balance(sender, args); return; }
        String sub = args[0].toLowerCase();
        if ("pay".equals(sub)) { pay(sender, args); return; }
        if ("top".equals(sub)) { top(sender); return; }
        if ("daily".equals(sub)) { daily(sender); return; }
        if ("pending".equals(sub)) {
            EntityPlayerMP player = func_71521_c(sender);
            ChatUtil.send(sender, "&eОтложено к выдаче: &f" + Fmt.money(EconomyManager.pendingOf(player.func_110124_au())));
            return;
        }
        // "Попросить деньги" — игрок просит другого, не ты даёшь ему
        if ("take".equals(sub) || "request".equals(sub) || "ask".equals(sub)) {
            // Force needs at least four arguments plus the last word. For example "take Steve 100
            // force" has length 4 and sets force to true, while "take Steve force" has length 3
            // and leaves it false.
            boolean force = args.length > 3 && "force".equalsIgnoreCase(args[args.length - 1]);
            // A sender that is not a player always goes to the direct debit, and admin() still
            // checks Perms.isAdmin for it. For a player, only the exact word "take" with force and
            // admin rights does; "request" or "ask" with force falls through to request().
            if (!(sender instanceof EntityPlayerMP) || ("take".equals(sub) && force && Perms.isAdmin(sender))) {
                admin(sender, args, "take");
                return;
            }
            request(sender, args);
            return;
        }
        if ("accept".equals(sub) || "deny".equals(sub)) {
            EntityPlayerMP player = func_71521_c(sender);
            String who = args.length > 1 ? args[1] : null;
            // Each MoneyRequests call returns an error string, or null on success. who is null
            // when no name follows the subcommand. Only deny gets a confirmation here.
            String err = "accept".equals(sub) ? MoneyRequests.accept(player, who) : MoneyRequests.deny(player, who);
            if (err != null) ChatUtil.send(sender, err);
            else if ("deny".equals(sub)) ChatUtil.send(sender, "&7Отказано.");
            return;
        }
        if ("requests".equals(sub)) { new MoneyRequestsScreen(func_71521_c(sender)).open(); return; }
        if ("give".equals(sub) || "set".equals(sub)) { admin(sender, args, sub); return; }
        ChatUtil.send(sender, "&cИспользование: &f" + func_71518_a(sender));
    }

    private void balance(ICommandSender sender, String[] args) throws CommandException {
        if (args.length >= 2) {
            // Reading someone else's balance needs admin rights; without a second argument the
            // sender's own balance is shown.
            if (!Perms.isAdmin(sender)) { ChatUtil.send(sender, "&cМожно смотреть только свой баланс."); return; }
            UUID target = PlayerUtil.uuidOf(args[1]);
            if (target == null) { ChatUtil.send(sender, "&cИгрок не найден."); return; }
            ChatUtil.send(sender, "&eБаланс &f" + args[1] + "&e: &a" + Fmt.money(EconomyManager.get(target)));
            return;
        }
        EntityPlayerMP player = func_71521_c(sender);
        ChatUtil.send(sender, "&eТвой баланс: &a" + Fmt.money(EconomyManager.get(player.func_110124_au())));
    }

    private void pay(ICommandSender sender, String[] args) throws CommandException {
        // The checks run in this order: pay enabled, argument count, target exists, not self,
        // parseable amount, configured minimum. The first one that fails replies and stops.
        if (!EcoConfig.allowPayCommand) { ChatUtil.send(sender, "&cПереводы отключены."); return; }
        if (args.length < 3) { ChatUtil.send(sender, "&cИспользование: &f/eco pay <ник> <сумма>"); return; }
        EntityPlayerMP from = func_71521_c(sender);
        UUID target = PlayerUtil.uuidOf(args[1]);
        if (target == null) { ChatUtil.send(sender, "&cИгрок &f" + args[1] + " &cне найден."); return; }
        if (target.equals(from.func_110124_au())) { ChatUtil.send(sender, "&cСебе переводить нельзя."); return; }
        long amount;
        // Only plain integers are accepted here, unlike request(), which parses through
        // Ui.parseMoney.
        try { amount = Long.parseLong(args[2]); } catch (NumberFormatException e) { ChatUtil.send(sender, "&cНекорректная сумма."); return; }
        if (amount < EcoConfig.payMinAmount) { ChatUtil.send(sender, "&cМинимальная сумма перевода: &f" + Fmt.money(EcoConfig.payMinAmount)); return; }
        // A negative result means the sender could not cover the amount. Otherwise it is the
        // amount credited, and any shortfall is shown as a fee: paying 1000 and receiving 950
        // prints a fee of 50.
        long received = EconomyManager.transfer(from.func_110124_au(), target, amount);
        if (received < 0) { ChatUtil.send(sender, "&cНе хватает денег."); return; }
        ChatUtil.send(sender, "&aПереведено &f" + args[1] + "&a: &e" + Fmt.money(received)
                + (received < amount ? " &7(комиссия " + Fmt.money(amount - received) + ")" : ""));
        // The recipient is told and refreshed only if online; the sender's state is refreshed in
        // every successful case.
        EntityPlayerMP to = PlayerUtil.online(target);
        if (to != null) { ChatUtil.send(to, "&aПолучено от &f" + from.func_70005_c_() + "&a: &e" + Fmt.money(received)); PacketHandler.sendPlayerState(to); }
        PacketHandler.sendPlayerState(from);
    }

    /** /eco take <ник> <сумма> [зачем] — игрок просит денег у другого (ждать согласия). */
    private void request(ICommandSender sender, String[] args) throws CommandException {
        EntityPlayerMP from = func_71521_c(sender);
        if (args.length < 3) {
            ChatUtil.send(sender, "&cИспользование: &f/eco take <ник> <сумма> [зачем] &7— попросить денег у игрока");
            if (Perms.isAdmin(sender)) ChatUtil.sendRaw(sender, " &7Админ: списать без спроса — &f/eco take <ник> <сумма> force");
            return;
        }
        // The target is looked up with knownUuid, not the uuidOf used by pay and the admin
        // actions.
        UUID target = PlayerUtil.knownUuid(args[1]);
        if (target == null) { ChatUtil.send(sender, "&cИгрок &f" + args[1] + " &cне найден."); return; }
        Long amount = Ui.parseMoney(args[2]);
        // A null result means Ui.parseMoney could not read the text; zero and negative amounts are
        // rejected as well.
        if (amount == null || amount <= 0) { ChatUtil.send(sender, "&cНекорректная сумма. Примеры: 500, 1.5k"); return; }
        String reason = args.length > 3 ? func_180529_a(args, 3) : "";
        // A lone "force" reaches this point when a non-admin or a request/ask command adds it, and
        // it is dropped so it never shows up as the reason.
        if (reason.equalsIgnoreCase("force")) reason = "";
        // MoneyRequests.ask returns an error string or null; the reply shows that error, or
        // otherwise a confirmation with the target's name.
        String err = MoneyRequests.ask(from, target, amount, reason);
        ChatUtil.send(sender, err != null ? err : "&aПросьба отправлена: &f" + PlayerUtil.nameOf(target)
                + " &7— &6" + Fmt.money(amount.longValue()) + "&7. Он может дать или отказать.");
    }

    private void top(ICommandSender sender) {
        // The list holds at most topListSize entries, and its order is the order of the ranking.
        List<Map.Entry<UUID, Long>> top = EconomyManager.top(EcoConfig.topListSize);
        // An empty list covers both no players and a money source that cannot supply a ranking.
        if (top.isEmpty()) { ChatUtil.send(sender, "&eПока пусто (или источник денег не умеет отдавать топ)."); return; }
        ChatUtil.send(sender, "&6=== Богатейшие игроки ===");
        for (int i = 0; i < top.size(); i++)
            ChatUtil.sendRaw(sender, " &e" + (i + 1) + ". &f" + PlayerUtil.nameOf(top.get(i).getKey()) + " &7- &a" + Fmt.money(top.get(i).getValue().longValue()));
    }

    private void daily(ICommandSender sender) throws CommandException {
        EntityPlayerMP player = func_71521_c(sender);
        // claimDaily uses sentinels: -2 means rewards are disabled, -1 means already claimed
        // today, and any other value is the amount granted.
        long amount = PlaytimeRewards.claimDaily(player);
        if (amount == -2) ChatUtil.send(sender, "&cЕжедневные награды отключены.");
        else if (amount == -1) ChatUtil.send(sender, "&eСегодня награда уже получена. Заходи завтра!");
        else ChatUtil.send(sender, "&aЕжедневная награда: &e" + Fmt.money(amount) + " &7(серия: " + StatsStore.get(player.func_110124_au()).dailyStreak + ")");
    }

    /**
     * Used by give, take and set; any sub other than give or take falls through to set.
     */
    private void admin(ICommandSender sender, String[] args, String sub) {
        if (!Perms.isAdmin(sender)) { ChatUtil.send(sender, "&cНужны права администратора."); return; }
        if (args.length < 3) { ChatUtil.send(sender, "&cИспользование: &f/eco " + sub + " <ник> <сумма>"); return; }
        UUID target = PlayerUtil.uuidOf(args[1]);
        if (target == null) { ChatUtil.send(sender, "&cИгрок &f" + args[1] + " &cне найден."); return; }
        long amount;
        try { amount = Long.parseLong(args[2]); } catch (NumberFormatException e) { ChatUtil.send(sender, "&cНекорректная сумма."); return; }
        if ("give".equals(sub)) { EconomyManager.give(target, amount); ChatUtil.send(sender, "&aВыдано &f" + args[1] + "&a: &e" + Fmt.money(amount)); }
        else if ("take".equals(sub)) {
            // When take returns false the method returns at once, so no state update is pushed.
            if (!EconomyManager.take(target, amount)) { ChatUtil.send(sender, "&cУ игрока недостаточно денег."); return; }
            ChatUtil.send(sender, "&aСписано у &f" + args[1] + "&a: &e" + Fmt.money(amount));
        } else { EconomyManager.set(target, amount); ChatUtil.send(sender, "&aБаланс &f" + args[1] + "&a установлен: &e" + Fmt.money(amount)); }
        // Every successful change refreshes the target's client, but only while that player is
        // online.
        EntityPlayerMP online = PlayerUtil.online(target);
        if (online != null) PacketHandler.sendPlayerState(online);
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos pos) {
        // Admins are also offered give and set; request and ask are never suggested, though both
        // are handled.
        if (args.length == 1) return Perms.isAdmin(sender)
                ? func_71530_a(args, "balance", "pay", "take", "accept", "deny", "requests", "top", "daily", "pending", "give", "set")
                : func_71530_a(args, "balance", "pay", "take", "accept", "deny", "requests", "top", "daily", "pending");
        // The second argument suggests names from server.func_71213_z(); any later argument gets
        // an empty list.
        if (args.length == 2) return func_71530_a(args, server.func_71213_z());
        return new ArrayList<>();
    }
}
