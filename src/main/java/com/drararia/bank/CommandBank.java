/*
 * Handles /bank and its aliases, choosing a branch by the first argument. give, take and set run
 * for any admin sender, including non-players, change a player's balance through BankManager and
 * then mark the data dirty. The other branches need a player, and they open the bank screen, list
 * balances or pay another player. Tab completion offers subcommands, then names from the server,
 * then currency ids at the argument position each syntax expects.
 */
package com.drararia.bank;

import com.drararia.ui.Ui;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
 * /bank без аргументов - экран банка. Ещё pay и balance для игроков
 * и give/take/set для админов.
 */
public class CommandBank extends CommandBase {

    @Override public String func_71517_b() { return "bank"; }
    @Override public List<String> func_71514_a() {
        return Arrays.asList("банк", "wallet", "кошелёк");
    }
    @Override public String func_71518_a(ICommandSender sender) {
        return "/bank | /bank pay <ник> <сумма> [валюта] | /bank balance"
                + " | /bank give|take|set <ник> <валюта> <сумма>";
    }
    @Override public int func_82362_a() { return 0; }
    /**
     * Returns true for every sender; the admin restriction is checked inside the give/take/set
     * branch instead.
     */
    @Override public boolean func_184882_a(MinecraftServer server, ICommandSender sender) { return true; }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        // The subcommand is lower-cased with Locale.ROOT, so "GIVE" matches. With no arguments,
        // sub is empty and the screen opens.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

        // Админские начисления - единственное, что исполняет не только игрок.
        if (sub.equals("give") || sub.equals("take") || sub.equals("set")) {
            if (!Perms.isAdmin(sender)) {
                ChatUtil.send(sender, "&cТолько для админов.");
                return;
            }
            if (args.length < 4) {
                ChatUtil.send(sender, "&c/bank " + sub + " <ник> <валюта> <сумма>");
                return;
            }
            UUID who = PlayerUtil.uuidOf(args[1]);
            Currency c = BankManager.currency(args[2]);
            Long amount = Ui.parseMoney(args[3]);
            // Negative amounts are refused, while zero passes for all three admin subcommands.
            if (who == null || c == null || amount == null || amount < 0) {
                ChatUtil.send(sender, "&cНе понял: игрок, валюта или сумма.");
                return;
            }
            if (sub.equals("give")) BankManager.give(who, c.id, amount);
            else if (sub.equals("take")) {
                // When take fails, the branch returns before markDirty, and the reply reports the
                // shortage.
                if (!BankManager.take(who, c.id, amount)) {
                    ChatUtil.send(sender, "&cУ игрока столько нет.");
                    return;
                }
            } else {
                BankManager.set(who, c.id, amount);
            }
            // Runs after each successful give, take or set. The reply then reads the new balance
            // back from BankManager.
            BankManager.markDirty();
            ChatUtil.send(sender, "&aГотово: у " + args[1] + " теперь "
                    + c.format(BankManager.balance(who, c.id)));
            return;
        }

        // Every branch below works with this player.
        EntityPlayerMP p = func_71521_c(sender);

        if (sub.isEmpty()) {
            BankScreen.open(p, null);
            return;
        }

        if (sub.equals("balance") || sub.equals("баланс")) {
            // Пустые валюты кроме основной не показываем.
            for (Currency c : BankManager.enabledCurrencies()) {
                long v = BankManager.balance(p.func_110124_au(), c.id);
                // The main currency is printed even at 0, while other currencies appear only when
                // non-zero.
                if (v == 0 && !c.main()) continue;
                ChatUtil.send(p, "&7" + c.name + ": " + c.format(v));
            }
            return;
        }

        if (sub.equals("pay")) {
            if (args.length < 3) {
                ChatUtil.send(p, "&c/bank pay <ник> <сумма> [валюта]");
                return;
            }
            UUID to = PlayerUtil.uuidOf(args[1]);
            Long amount = Ui.parseMoney(args[2]);
            // Without a fourth argument the currency is MAIN; otherwise the text is passed on as
            // typed, with no lookup here.
            String cur = args.length > 3 ? args[3] : Currency.MAIN;
            // Only parse failures of the player or the amount are caught here; everything else
            // goes to BankManager.pay unchanged.
            if (to == null || amount == null) {
                ChatUtil.send(p, "&cНе понял: игрок или сумма.");
                return;
            }
            String err = BankManager.pay(p, to, cur, amount);
            // pay returns an error text or null; only on null is the currency looked up to format
            // the success message.
            ChatUtil.send(p, err != null ? err
                    : "&aПереведено " + BankManager.currency(cur).format(amount)
                            + " &aигроку " + args[1]);
            return;
        }

        // Any other subcommand prints the usage line.
        ChatUtil.send(p, "&7" + func_71518_a(p));
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender,
            String[] args, @Nullable BlockPos pos) {
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(Arrays.asList("pay", "balance"));
            // Admin subcommands are offered only to senders that pass the admin check.
            if (Perms.isAdmin(sender)) subs.addAll(Arrays.asList("give", "take", "set"));
            return func_175762_a(args, subs);
        }
        if (args.length == 2) {
            return func_71530_a(args, server.func_71213_z());
        }
        boolean admin = args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("take")
                || args[0].equalsIgnoreCase("set");
        // The currency sits third in the admin syntax and fourth in pay, so each gets currency ids
        // at its own argument count.
        if ((admin && args.length == 3) || (!admin && args.length == 4)) {
            List<String> ids = new ArrayList<>();
            for (Currency c : BankManager.enabledCurrencies()) ids.add(c.id);
            return func_175762_a(args, ids);
        }
        return Collections.emptyList();
    }
}
