/*
 * Handles the rewards branch of an admin command. args[1] picks a topic: afk, reset, playtime or
 * daily. Each setting goes through set, which passes the value to EcoConfig.set and tells the
 * sender whether it was accepted. Item subcommands go to items, which reads or changes the
 * RewardItems list of the chosen reward. An unknown topic falls back to the overview screen, and
 * an unusable action prints a usage line. The reset path overwrites a player's stored daily day,
 * flags the stats store and, when the player is online, sends them fresh state.
 */
package com.drararia.command;

import com.drararia.config.EcoConfig;
import com.drararia.economy.PlayerStats;
import com.drararia.economy.StatsStore;
import com.drararia.network.PacketHandler;
import com.drararia.server.RewardItems;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.ItemCodec;
import com.drararia.util.PlayerUtil;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

/**
 * Configures the reward economy: playtime rewards, daily rewards with an optional streak bonus,
 * and the AFK threshold. Items can be attached to either reward by holding them in the hand.
 */
public final class RewardsCommand {

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private RewardsCommand() {}

    /**
     * /ecoadmin rewards — overview of the reward configuration.
     * /ecoadmin rewards playtime on|off | minutes <N> | money <сумма> | item add|clear|list
     * /ecoadmin rewards daily on|off | money <сумма> | streak <бонус> [максимум] | item add|clear|list
     * /ecoadmin rewards afk <минут> — the configured AFK threshold
     * /ecoadmin rewards reset <ник> — let that player collect the daily reward again
     */
    public static void handle(ICommandSender sender, String[] args) {
        // With fewer than two arguments there is no topic after args[0], so the summary is shown
        // instead.
        if (args.length < 2) {
            overview(sender);
            return;
        }
        String kind = args[1].toLowerCase(Locale.ROOT);
        if ("afk".equals(kind)) {
            if (args.length < 3) {
                ChatUtil.send(sender, "&cИспользование: &f/ecoadmin rewards afk <минут, 0 = не проверять>");
                return;
            }
            set(sender, "rewards", "afk_minutes", args[2]);
            return;
        }
        if ("reset".equals(kind)) {
            if (args.length < 3) {
                ChatUtil.send(sender, "&cИспользование: &f/ecoadmin rewards reset <ник> &7— снова дать забрать ежедневку");
                return;
            }
            // The name is resolved to a UUID first; a null result stops here with a not-found
            // message.
            UUID id = PlayerUtil.uuidOf(args[2]);
            if (id == null) {
                ChatUtil.send(sender, "&cИгрок &f" + args[2] + " &cне найден.");
                return;
            }
            PlayerStats s = StatsStore.get(id);
            // The stored day is overwritten with -1, which this command reports as letting the
            // player claim the daily reward again, and the store is then marked dirty.
            s.lastDailyDay = -1L;
            StatsStore.markDirty();
            EntityPlayerMP on = PlayerUtil.online(id);
            // Only an online player can be sent the updated state packet; offline players just
            // keep the stored change.
            if (on != null) PacketHandler.sendPlayerState(on);
            ChatUtil.send(sender, "&aИгрок &f" + args[2] + " &aснова может забрать ежедневную награду.");
            return;
        }
        if (!"playtime".equals(kind) && !"daily".equals(kind)) {
            overview(sender);
            return;
        }
        boolean daily = "daily".equals(kind);
        String action = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "";
        // The prefix picks the key family, so "daily on" writes daily_enabled = true, and
        // "playtime money 50" writes playtime_amount = 50.
        String prefix = daily ? "daily_" : "playtime_";

        if ("on".equals(action) || "off".equals(action)) {
            set(sender, "rewards", prefix + "enabled", "on".equals(action) ? "true" : "false");
            return;
        }
        // "money" and "amount" are aliases; without a fourth argument the check fails and control
        // falls through to the usage lines.
        if (("money".equals(action) || "amount".equals(action)) && args.length > 3) {
            set(sender, "rewards", prefix + "amount", args[3]);
            return;
        }
        // The interval applies only to playtime rewards, so "daily minutes 5" ends in the usage
        // message.
        if (!daily && "minutes".equals(action) && args.length > 3) {
            set(sender, "rewards", "playtime_minutes", args[3]);
            return;
        }
        if (daily && "streak".equals(action) && args.length > 3) {
            set(sender, "rewards", "daily_streak_bonus", args[3]);
            // The optional maximum is written by a separate set call, so the sender may get two
            // replies, and either one can be a rejection.
            if (args.length > 4) set(sender, "rewards", "daily_streak_max", args[4]);
            return;
        }
        if ("item".equals(action) || "items".equals(action)) {
            items(sender, args, daily);
            return;
        }
        ChatUtil.send(sender, "&cИспользование:");
        if (daily) {
            ChatUtil.sendRaw(sender, " &f/ecoadmin rewards daily on|off | money <сумма> | streak <бонус> [макс. дней] | item add|clear|list");
        } else {
            ChatUtil.sendRaw(sender, " &f/ecoadmin rewards playtime on|off | minutes <N> | money <сумма> | item add|clear|list");
        }
    }

    /** item add — attaches the held stack; item clear — empties the list; item list — shows it. */
    private static void items(ICommandSender sender, String[] args, boolean daily) {
        // A missing operation defaults to list, and any unknown operation also lists.
        String op = args.length > 3 ? args[3].toLowerCase(Locale.ROOT) : "list";
        String title = daily ? "ежедневной награды" : "награды за игру";
        if ("add".equals(op)) {
            // Items are taken from the main hand, so a console or other non-player sender cannot
            // add one.
            if (!(sender instanceof EntityPlayerMP)) {
                ChatUtil.send(sender, "&cПредмет добавляется из руки — выполни в игре.");
                return;
            }
            ItemStack held = ((EntityPlayerMP) sender).func_184614_ca();
            if (held.func_190926_b()) {
                ChatUtil.send(sender, "&cВозьми предмет в руку (количество тоже учитывается).");
                return;
            }
            // The stored stack keeps the held count, so holding 16 of an item attaches 16 per
            // reward.
            RewardItems.add(daily, held.func_77946_l());
            ChatUtil.send(sender, "&aДобавлено в предметы " + title + ": &f"
                    + held.func_82833_r() + " x" + held.func_190916_E());
            return;
        }
        if ("clear".equals(op)) {
            RewardItems.clear(daily);
            ChatUtil.send(sender, "&aПредметы " + title + " очищены.");
            return;
        }
        List<ItemStack> list = daily ? RewardItems.daily() : RewardItems.playtime();
        // This passes 20 to describe, while the overview passes 3 for each list.
        ChatUtil.send(sender, "&6Предметы " + title + ": &f" + ItemCodec.describe(list, 20));
    }

    private static void set(ICommandSender sender, String category, String key, String value) {
        // Underscores are removed and spaces trimmed before the value reaches the config, so
        // "1_000" is stored as "1000". The reply still echoes the value as typed.
        if (EcoConfig.set(category, key, value.replace("_", "").trim())) {
            ChatUtil.send(sender, "&aГотово: &f" + category + "." + key + " = " + value);
        } else {
            ChatUtil.send(sender, "&cНекорректное значение: &f" + value);
        }
    }

    /**
     * Reads the current EcoConfig fields and both item lists on every call, so it reflects changes
     * made just before.
     */
    private static void overview(ICommandSender sender) {
        ChatUtil.send(sender, "&6=== Награды ===");
        ChatUtil.sendRaw(sender, " &7За игру: " + (EcoConfig.playtimeRewardEnabled ? "&aвкл" : "&cвыкл")
                + " &7каждые &f" + EcoConfig.playtimeRewardMinutes + " мин &7→ &e"
                + Fmt.money(EcoConfig.playtimeRewardAmount)
                + " &7+ предметы: &f" + ItemCodec.describe(RewardItems.playtime(), 3));
        ChatUtil.sendRaw(sender, " &7Ежедневка: " + (EcoConfig.dailyEnabled ? "&aвкл" : "&cвыкл")
                + " &7→ &e" + Fmt.money(EcoConfig.dailyAmount)
                + " &7+ за день серии &e" + Fmt.money(EcoConfig.dailyStreakBonus)
                + " &7(до " + EcoConfig.dailyStreakMax + " дн.) + предметы: &f"
                + ItemCodec.describe(RewardItems.daily(), 3));
        ChatUtil.sendRaw(sender, " &7АФК через: &f" + EcoConfig.afkMinutes
                + " мин &7| роли умножают деньги (&f/role set <роль> multiplier 1.5&7)");
        ChatUtil.sendRaw(sender, " &8/ecoadmin rewards playtime on|off | minutes <N> | money <сумма> | item add|clear|list");
        ChatUtil.sendRaw(sender, " &8/ecoadmin rewards daily on|off | money <сумма> | streak <бонус> [дней] | item add|clear|list");
        ChatUtil.sendRaw(sender, " &8/ecoadmin rewards afk <мин> | reset <ник>");
    }
}
