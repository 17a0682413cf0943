/*
 * Handles a chat command through which players record their own birth date and admins manage the
 * dates of others. An admin's first argument is offered to adminCommand first. Anything it does
 * not handle falls through to the player path. That path checks the config switch, shows the
 * stored date when no argument is given, and refuses a new date when one is already set, unless
 * changes are allowed or the sender is an admin. Otherwise it parses the date and writes it only
 * after a confirmation screen is accepted. Both paths read and write through DatesManager, and tab
 * completion is offered only to admins.
 */
package com.drararia.command;

import com.drararia.config.EcoConfig;
import com.drararia.dates.AgeFilter;
import com.drararia.dates.DatesManager;
import com.drararia.ui.ConfirmScreen;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.time.LocalDate;
import java.time.MonthDay;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public class CommandBirthday extends CommandBase {

    /**
     * Genitive month names indexed 0 to 11, so callers subtract one from the month value; pretty
     * turns the 15th of March of 2008 into "15 " + MONTHS[2] + " 2008".
     */
    private static final String[] MONTHS = {"января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря"};

    @Override public String func_71517_b() { return "birthday"; }

    @Override public List<String> func_71514_a() { return Arrays.asList("bday", "др"); }

    @Override public String func_71518_a(ICommandSender sender) { return "/birthday [дд.мм.гггг]"; }

    /**
     * Level 0 together with the unconditional true below lets every sender run the command; admin
     * rights are checked inside execution instead.
     */
    public int func_82362_a() { return 0; }

    @Override public boolean func_184882_a(MinecraftServer server, ICommandSender sender) { return true; }

    public static String pretty(LocalDate d) {
        return d.getDayOfMonth() + " " + MONTHS[d.getMonthValue() - 1] + " " + d.getYear();
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) {
        // Computed once and reused for routing subcommands, for the config hint in the disabled
        // message and for bypassing the change lock.
        boolean admin = Perms.isAdmin(sender);

        // Administrative subcommands
        if (args.length > 0 && admin) {
            // Locale.ROOT lowercasing makes "SET" or "Set" match the same case labels regardless
            // of server locale.
            String sub = args[0].toLowerCase(Locale.ROOT);
            // adminCommand returns false for words it does not know, so an admin typing a date
            // such as 15.03.2008 continues into the ordinary player path.
            if (adminCommand(sender, sub, args)) return;
        }

        // Placed after the admin subcommands, so admins can still set, clear and inspect dates
        // while player input is switched off.
        if (!EcoConfig.birthdaysEnabled) {
            ChatUtil.send(sender, "&7Ввод дня рождения на сервере выключен"
                    + (admin ? " &8(dates.birthdays_enabled в /ecoadmin config)" : "") + ".");
            return;
        }
        // A console or other non-player sender can only use the admin subcommands, which this
        // message lists.
        if (!(sender instanceof EntityPlayerMP)) {
            ChatUtil.send(sender, "&cАдмин: /birthday set|clear|info|check|list ...");
            return;
        }
        EntityPlayerMP player = (EntityPlayerMP) sender;
        LocalDate current = DatesManager.birthday(player.func_110124_au());

        // View-only mode
        if (args.length == 0) {
            if (current != null) {
                ChatUtil.send(player, "&dТвой день рождения: &f" + pretty(current)
                        + " &7(полных лет: " + DatesManager.age(player.func_110124_au()) + ")");
                if (EcoConfig.birthdayPlayersCanChange) {
                    ChatUtil.sendRaw(player, " &7Изменить: &f/birthday дд.мм.гггг");
                }
            } else {
                ChatUtil.send(player, "&dУкажи свой день рождения: &f/birthday дд.мм.гггг &7(например /birthday 15.03.2008).");
                ChatUtil.sendRaw(player, " &7В этот день тебя ждёт подарок. Дату видишь только ты и админы.");
            }
            return;
        }

        // Block rewriting once the date has been set, unless configuration allows changes
        if (current != null && !EcoConfig.birthdayPlayersCanChange && !admin) {
            ChatUtil.send(player, "&cДень рождения уже указан (&f" + pretty(current)
                    + "&c). Изменить может только админ.");
            return;
        }

        // A null result means the text could not be read as a date, which is reported with the
        // expected format.
        LocalDate date = DatesManager.parseBirthday(args[0]);
        if (date == null) {
            ChatUtil.send(player, "&cНе понял дату &f" + args[0] + "&c. Формат: дд.мм.гггг, например 15.03.2008.");
            return;
        }
        EntityPlayerMP who = player;
        // Confirm first, then write
        new ConfirmScreen(player, "День рождения",
                "Твой день рождения — &f" + pretty(date) + "&f?"
                        + (EcoConfig.birthdayPlayersCanChange ? "" : " Потом изменить его сможет только админ."),
                "Сохранить", new ItemStack(Blocks.field_150414_aQ), () -> {
                    // Runs only when the player presses the save button; closing the screen
                    // another way writes nothing. The player's own name is stored as the one who
                    // set it.
                    DatesManager.setBirthday(who.func_110124_au(), date, who.func_70005_c_());
                    ChatUtil.send(who, "&aСохранено: &f" + pretty(date) + "&a.");
                    // Run the birthday check right away
                    DatesManager.check(who);
                }).open();
    }

    /**
     * Returns true whenever the word is a known subcommand, including when it only printed a usage
     * line, and false otherwise so the caller falls back to the player path.
     */
    private boolean adminCommand(ICommandSender sender, String sub, String[] args) {
        switch (sub) {
            case "set": {
                if (args.length < 3) { ChatUtil.send(sender, "&cИспользование: &f/birthday set <ник> <дд.мм.гггг>"); return true; }
                UUID id = PlayerUtil.uuidOf(args[1]);
                LocalDate date = DatesManager.parseBirthday(args[2]);
                // The player is tested first, so when both the name and the date are bad the
                // sender is only told the player was not found.
                if (id == null || date == null) {
                    ChatUtil.send(sender, id == null ? "&cИгрок не найден." : "&cНе понял дату.");
                    return true;
                }
                DatesManager.setBirthday(id, date, sender.func_70005_c_());
                ChatUtil.send(sender, "&aДень рождения &f" + args[1] + "&a: " + pretty(date));
                return true;
            }
            case "clear": {
                if (args.length < 2) { ChatUtil.send(sender, "&cИспользование: &f/birthday clear <ник>"); return true; }
                UUID id = PlayerUtil.uuidOf(args[1]);
                // Short-circuits for an unknown name, which then produces the same "not set"
                // message as a player without a date.
                boolean ok = id != null && DatesManager.clearBirthday(id);
                ChatUtil.send(sender, ok
                        ? "&aДень рождения &f" + args[1] + " &aудалён — игрок может ввести заново."
                        : "&cУ игрока &f" + args[1] + " &cдень рождения не указан.");
                return true;
            }
            case "info": {
                if (args.length < 2) { ChatUtil.send(sender, "&cИспользование: &f/birthday info <ник>"); return true; }
                UUID id = PlayerUtil.uuidOf(args[1]);
                LocalDate date = id == null ? null : DatesManager.birthday(id);
                ChatUtil.send(sender, date == null
                        ? "&7У &f" + args[1] + " &7день рождения не указан."
                        : "&d" + args[1] + ": &f" + pretty(date)
                        + " &7(полных лет: " + Period.between(date, DatesManager.today()).getYears() + ")");
                return true;
            }
            case "check": {
                if (args.length < 3) { ChatUtil.send(sender, "&cИспользование: &f/birthday check <ник> <фильтр: 18 | >=16 | <=12 | 14-17>"); return true; }
                UUID id = PlayerUtil.uuidOf(args[1]);
                AgeFilter filter = AgeFilter.parse(args[2]);
                if (id == null || filter == null) {
                    ChatUtil.send(sender, id == null ? "&cИгрок не найден." : "&cНе понял фильтр. Примеры: 18, >=16, <=12, 14-17");
                    return true;
                }
                LocalDate date = DatesManager.birthday(id);
                // A player with no stored date always fails the filter rather than being skipped.
                if (date == null) {
                    ChatUtil.send(sender, "&7Проверка возраста: у &f" + args[1] + " &7день рождения не указан — &cне проходит.");
                    return true;
                }
                int age = Period.between(date, DatesManager.today()).getYears();
                ChatUtil.send(sender, "&7Проверка возраста &f" + args[1] + "&7: " + age + " лет, фильтр «"
                        + filter.describe() + "» — " + (filter.matches(age) ? "&aпроходит" : "&cне проходит"));
                return true;
            }
            case "list": {
                LocalDate today = DatesManager.today();
                ChatUtil.send(sender, "&6Дни рождения в ближайшие 7 дней:");
                int found = 0;
                for (String name : knownNames()) {
                    UUID id = PlayerUtil.uuidOf(name);
                    LocalDate date = id == null ? null : DatesManager.birthday(id);
                    if (date == null) continue;
                    // Takes this year's occurrence of the birthday and moves to next year if it
                    // has already passed. With today on 20 December, a 2 January birthday becomes
                    // next year's date, 13 days away and not listed, while 25 December is 5 days
                    // away.
                    LocalDate next = MonthDay.from(date).atYear(today.getYear());
                    if (next.isBefore(today)) next = MonthDay.from(date).atYear(today.getYear() + 1);
                    long days = ChronoUnit.DAYS.between(today, next);
                    // The window is inclusive from 0 to 7 days, and 0 is shown as today.
                    if (days <= 7) {
                        ChatUtil.sendRaw(sender, " &f" + name + " &7— " + next.getDayOfMonth() + " "
                                + MONTHS[next.getMonthValue() - 1]
                                + (days == 0 ? " &d(сегодня)" : " (через " + days + " дн.)"));
                        found++;
                    }
                }
                if (found == 0) ChatUtil.sendRaw(sender, " &7никого");
                return true;
            }
            default: return false;
        }
    }

    /**
     * Collects names from the server's name list, returning an empty list when no server is
     * available.
     */
    private static List<String> knownNames() {
        List<String> out = new ArrayList<>();
        MinecraftServer server = PlayerUtil.server();
        if (server != null) out.addAll(Arrays.asList(server.func_152358_ax().func_152654_a()));
        return out;
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos targetPos) {
        // Non-admins get no suggestions at all, since the player path takes only a free-form date.
        if (!Perms.isAdmin(sender)) return new ArrayList<>();
        if (args.length == 1) return func_71530_a(args, new String[]{"set", "clear", "info", "check", "list"});
        // The second argument is the player name for set, clear, info and check, so it completes
        // against names supplied by the server.
        if (args.length == 2) return func_71530_a(args, server.func_71213_z());
        return new ArrayList<>();
    }
}
