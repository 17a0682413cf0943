/*
 * Implements the /bank command. The first argument picks a subcommand, and info is the default.
 * Deposit and withdraw amounts go to Bank, and the message Bank returns is sent to the sender
 * unchanged. History is routed before any player lookup, so an admin can view another player's
 * history by name. Every other branch treats the sender as a player. Amount text goes through
 * parse, where 0 means invalid, so Bank rejects it.
 */
package com.drararia.extra;

import com.drararia.economy.EconomyManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

/**
 * {@code /bank} — deposit, withdraw, rate/accumulation info, operation history.
 *
 * <ul>
 *   <li>{@code /bank} / {@code /bank info} — balance, interest conditions and accumulation,
 *       with clickable options;</li>
 *   <li>{@code /bank deposit <amount|all>} (alias {@code put}) — place into the bank;</li>
 *   <li>{@code /bank withdraw <amount|all>} (alias {@code take}) — withdraw back to balance;</li>
 *   <li>{@code /bank history [page] [player]} — operation history (10 per page,
 *       viewing another player's history is admin-only).</li>
 * </ul>
 *
 * The command is available without op.
 */
public class CommandBank extends CommandBase {

    @Override public String func_71517_b() { return "bank"; }

    @Override
    public List<String> func_71514_a() { return Arrays.asList("вклад", "банк"); }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/bank | /bank deposit <сумма|all> | /bank withdraw <сумма|all> | /bank history [страница] [ник]";
    }

    @Override public int func_82362_a() { return 0; }

    @Override public boolean func_184882_a(MinecraftServer server, ICommandSender sender) { return true; }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        // With no arguments the subcommand is info, and any unrecognized word also reaches the
        // default branch, so /bank foo shows info.
        String sub = args.length == 0 ? "info" : args[0].toLowerCase(Locale.ROOT);

        // History is dispatched before func_71521_c runs, because it may name another player and
        // resolves the sender itself only when no target is given.
        if ("history".equals(sub) || "история".equals(sub)) {
            history(sender, args);
            return;
        }

        EntityPlayerMP p = func_71521_c(sender);
        UUID uuid = p.func_110124_au();

        switch (sub) {
            case "deposit":
            case "put":
            case "положить":
                if (args.length < 2) {
                    ChatUtil.send(sender, "&cУкажи сумму: &f/bank deposit 100 &cили &f/bank deposit all");
                    return;
                }
                // All requests the whole current balance, which Bank.deposit may still lower to
                // the room left under bankMaxDeposit. A parse result of 0 gets Bank's non-positive
                // amount message.
                long toDeposit = "all".equalsIgnoreCase(args[1])
                        ? EconomyManager.get(uuid) : parse(args[1]);
                ChatUtil.send(sender, Bank.deposit(p, toDeposit));
                return;

            case "withdraw":
            case "take":
            case "снять":
                if (args.length < 2) {
                    ChatUtil.send(sender, "&cУкажи сумму: &f/bank withdraw 100 &cили &f/bank withdraw all");
                    return;
                }
                // All asks for the full bank balance. On an empty bank this is 0, so Bank.withdraw
                // answers with the non-positive amount message rather than the empty-bank one.
                long toWithdraw = "all".equalsIgnoreCase(args[1])
                        ? Bank.balance(uuid) : parse(args[1]);
                ChatUtil.send(sender, Bank.withdraw(p, toWithdraw));
                return;

            default:
                info(p);
        }
    }

    // ===== /bank, /bank info =====

    private void info(EntityPlayerMP p) {
        UUID uuid = p.func_110124_au();
        ExtraStore.Data d = ExtraStore.get(uuid);
        ChatUtil.sendRaw(p, ChatUtil.color("&6=== Банк ==="));
        ChatUtil.sendRaw(p, ChatUtil.color("&7Баланс: &f" + Fmt.money(EconomyManager.get(uuid))
                + "   &7Вклад: &e" + Fmt.money(d.bank)));

        // When the bank is disabled, only balances and links are shown. Bank.withdraw has no
        // bankEnabled check, so withdrawing still works while deposits are refused.
        if (!ExtraConfig.bankEnabled) {
            ChatUtil.sendRaw(p, ChatUtil.color("&cБанк выключен на сервере — можно только снять вклад."));
        } else if (ExtraConfig.bankInterestPercent > 0) {
            long today = Bank.day();
            boolean doneToday = d.interestDay == today;
            // Minutes show 0 when onlineDay is stale, since Bank.secondOnline resets the counter
            // only on the player's next online second. Division floors, so 119999 ms shows 1.
            String cond = doneToday
                    ? "&aсегодня уже начислены"
                    : "&7начисляются, когда пробудешь в сети &f" + ExtraConfig.bankMinOnlineMinutes
                      + " мин &7(сейчас &f" + (d.onlineDay == today ? d.onlineToday / 60000L : 0)
                      + "&7)";
            // The approximate figure is Bank.interestFor on the current balance, so it includes
            // the percent floor and bankInterestCap but not the online-time requirement.
            ChatUtil.sendRaw(p, ChatUtil.color("&7Проценты: &f"
                    + Fmt.price(ExtraConfig.bankInterestPercent) + "% &7в сутки"
                    + (ExtraConfig.bankInterestCap > 0
                        ? " &8(не больше " + Fmt.money(ExtraConfig.bankInterestCap) + ")" : "")
                    + " &7≈ &e+" + Fmt.money(Bank.interestFor(d.bank))));
            ChatUtil.sendRaw(p, ChatUtil.color(cond));
            ChatUtil.sendRaw(p, ChatUtil.color("&7Всего получено процентов: &e"
                    + Fmt.money(d.interestTotal)));
        }

        ChatUtil.send(p, ChatUtil.link("&a[Положить всё]", "/bank deposit all",
                "Положить весь баланс на вклад"));
        ChatUtil.send(p, ChatUtil.link("&e[Снять всё]", "/bank withdraw all",
                "Снять весь вклад на баланс"));
        ChatUtil.send(p, ChatUtil.link("&b[История операций]", "/bank history",
                "Последние операции с деньгами"));
    }

    // ===== /bank history [page] [player] =====

    private void history(ICommandSender sender, String[] args) throws CommandException {
        int page = 1;
        String target = null;
        // Each argument that parses as an int sets the page, clamped to at least 1. Any other
        // argument becomes the target, and the last of each kind wins: history 3 Bob 2 gives page
        // 2 for Bob.
        for (int i = 1; i < args.length; i++) {
            try {
                page = Math.max(1, Integer.parseInt(args[i]));
            } catch (NumberFormatException e) {
                target = args[i];
            }
        }

        UUID uuid;
        String name;
        if (target != null) {
            // Naming any target, even the sender's own name, requires admin rights. Without a
            // target, the sender must be a player.
            if (!Perms.isAdmin(sender)) {
                ChatUtil.send(sender, "&cЧужую историю может смотреть только админ.");
                return;
            }
            uuid = PlayerUtil.uuidOf(target);
            name = target;
            if (uuid == null) {
                ChatUtil.send(sender, "&cИгрок &f" + target + " &cне найден.");
                return;
            }
        } else {
            EntityPlayerMP p = func_71521_c(sender);
            uuid = p.func_110124_au();
            name = p.func_70005_c_();
        }

        ExtraStore.Data d = ExtraStore.get(uuid);
        List<ExtraStore.Tx> list;
        // The list is copied under d's monitor, the same lock Bank takes, and the copy is
        // formatted without holding it.
        synchronized (d) { list = new ArrayList<>(d.history); }

        final int per = 10;
        // Ceiling division gives the page count, at least 1 even for an empty list. Too-large
        // pages drop to the last one: 25 entries make 3 pages, and page 9 becomes 3.
        int pages = Math.max(1, (list.size() + per - 1) / per);
        page = Math.min(page, pages);

        ChatUtil.sendRaw(sender, ChatUtil.color("&6=== История: " + name
                + " &7(" + page + "/" + pages + ") ==="));
        if (list.isEmpty()) {
            ChatUtil.sendRaw(sender, ChatUtil.color("&7Операций пока нет."));
            return;
        }

        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM HH:mm");
        // Page 1 = newest. History is a chronological list, rendering backward.
        int from = list.size() - 1 - (page - 1) * per;
        for (int i = from; i > from - per && i >= 0; i--) {
            ExtraStore.Tx t = list.get(i);
            // Non-negative amounts get an explicit green plus. Negative ones get only a red code,
            // with the signed value passed to Fmt.money.
            ChatUtil.sendRaw(sender, ChatUtil.color("&8" + fmt.format(new Date(t.time)) + " "
                    + (t.amount >= 0 ? "&a+" : "&c")
                    + Fmt.money(t.amount) + " &7" + t.note));
        }
        if (page < pages) {
            ChatUtil.send(sender, ChatUtil.link("&b[Дальше →]",
                    "/bank history " + (page + 1) + (target == null ? "" : " " + target),
                    "Следующая страница"));
        }
    }

    // ===== helpers =====

    /**
     * Sum: a number with an optional suffix {@code k/к} (thousands), {@code m/м} (millions).
     * {@code 1.5k} → 1500. Unparsable or non-positive → 0.
     */
    static long parse(String s) {
        try {
            // Underscores and spaces are removed, one trailing suffix is stripped, and then a
            // comma counts as the decimal point. For example, 1,5к becomes 1.5 × 1000 = 1500.
            String t = s.trim().toLowerCase(Locale.ROOT).replace("_", "").replace(" ", "");
            long mul = 1;
            if (t.endsWith("k") || t.endsWith("к")) { mul = 1_000; t = t.substring(0, t.length() - 1); }
            else if (t.endsWith("m") || t.endsWith("м")) { mul = 1_000_000; t = t.substring(0, t.length() - 1); }
            double v = Double.parseDouble(t.replace(',', '.'));
            if (v <= 0 || Double.isInfinite(v))
                return 0;
            // Capping at 9E18 keeps the product below Long.MAX_VALUE. The cast drops fractions, so
            // 0.4 yields 0.
            return (long) Math.min(9E18, v * mul);
        } catch (Exception e) {
            // Any exception, such as an empty or suffix-only string that Double.parseDouble
            // rejects, yields 0.
            return 0;
        }
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender,
                                      String[] args, @Nullable BlockPos targetPos) {
        // Only English subcommand names are suggested. For the second argument, all and sample
        // amounts are offered for every subcommand except history, including unknown ones.
        if (args.length == 1)
            return func_71530_a(args, "deposit", "withdraw", "history");
        if (args.length == 2 && !"history".equalsIgnoreCase(args[0]))
            return func_71530_a(args, "all", "100", "1000");
        return new ArrayList<>();
    }
}
