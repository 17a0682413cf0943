/*
 * Implements the /script admin command, which lists, edits, runs and stops step scripts held by
 * ScriptManager and run by ScriptRunner. The first argument, lowercased, picks the subcommand.
 * list, reload and stop are handled first without a script name. create needs a name but no
 * existing script. Every other subcommand looks the script up by name, changes its steps,
 * description or parallel flag, and then persists the change with ScriptManager.save(). Tab
 * completion offers the same subcommands, plus script names, player names and step keywords.
 */
package com.drararia.command;

import com.drararia.script.Script;
import com.drararia.script.ScriptManager;
import com.drararia.script.ScriptRunner;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;

/**
 * Команда управления сценариями и их запуска:
 * <ul>
 *   <li>{@code /script list} — список сценариев</li>
 *   <li>{@code /script show <имя>} — шаги (с кнопками правки/удаления)</li>
 *   <li>{@code /script create <имя>}, {@code delete}, {@code desc}</li>
 *   <li>{@code /script add|insert|set|remove} — редактирование шагов</li>
 *   <li>{@code /script run <имя> [ник]}, {@code stop [ник]}</li>
 *   <li>{@code /script reload} — перечитать сценарии</li>
 * </ul>
 * Весь вывод идёт админу в чат (отправитель команды).
 */
public class CommandScript extends CommandBase {

    @Override public String      func_71517_b()          { return "script"; }
    @Override public List<String> func_71514_a()         { return Arrays.asList("scripts", "сценарий"); }
    @Override public String      func_71518_a(ICommandSender s) {
        return "/script <list|show|create|delete|add|insert|set|remove|desc|run|stop|reload>";
    }
    public int func_82362_a()                            { return 2; }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        // An admin passes whatever the inherited check would decide; anyone else falls back to
        // that check.
        return Perms.isAdmin(sender) || super.func_184882_a(server, sender);
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) {
        // With no arguments the command behaves as list. Locale.ROOT keeps the lowercasing
        // independent of the server locale, so "LIST" matches on any system.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "list";

        // This switch handles only the subcommands that need no script name; all others break out
        // to the name-based handling below.
        switch (sub) {
            case "list": {
                List<Script> all = ScriptManager.all();
                ChatUtil.send(sender, "&6=== Сценарии (" + all.size() + ", сейчас идёт: " + ScriptRunner.running() + ") ===");
                for (Script s : all) {
                    ChatUtil.send(sender, ChatUtil.link(" &f" + s.name + " &7(" + s.steps.size() + " шагов) " + s.description,
                            "/script show " + s.name, "&eПоказать шаги"));
                }
                ChatUtil.sendRaw(sender, " &8Создать: /script create <имя>, шаги: /script add <имя> <шаг>");
                return;
            }

            case "reload":
                ScriptManager.load();
                ChatUtil.send(sender, "&aСценарии перечитаны: &f" + ScriptManager.all().size());
                return;

            case "stop": {
                // The target is the named online player, or else the sender when the sender is a
                // player. A console sender without a name gets null and the error below.
                EntityPlayerMP target = args.length > 1 ? PlayerUtil.online(args[1])
                        : sender instanceof EntityPlayerMP ? (EntityPlayerMP) sender : null;
                if (target == null) { ChatUtil.send(sender, "&cИгрок не в сети."); return; }
                // Shows the count that ScriptRunner.stop returns for the target's id.
                ChatUtil.send(sender, "&aОстановлено сценариев: &f" + ScriptRunner.stop(target.func_110124_au()));
                return;
            }

            default:
                break;
        }

        // дальше — подкоманды, которым нужно имя сценария
        if (args.length < 2) {
            // Reached when a name-based subcommand has no name, for example "/script show" alone;
            // it prints usage and then step help.
            ChatUtil.send(sender, "&cИспользование: &f" + func_71518_a(sender));
            help(sender);
            return;
        }
        String name = args[1];

        // create runs before the lookup because the script does not exist yet. A null result means
        // the name was taken or rejected, and then no step help follows.
        if ("create".equals(sub)) {
            Script s = ScriptManager.create(name);
            ChatUtil.send(sender, s == null
                    ? "&cИмя занято или некорректно (буквы, цифры, _ без пробелов)."
                    : "&aСоздан сценарий &f" + s.name + "&a. Добавляй шаги: &f/script add " + s.name + " <шаг>");
            if (s != null) help(sender);
            return;
        }

        // Every subcommand from here on needs an existing script; an unknown name stops here.
        Script s = ScriptManager.get(name);
        if (s == null) {
            ChatUtil.send(sender, "&cНет сценария &f" + name + " &7(/script list)");
            return;
        }

        switch (sub) {
            case "show": {
                ChatUtil.send(sender, "&6=== Сценарий " + s.name + " ==="
                        + (s.description.isEmpty() ? "" : " &7" + s.description));
                // Steps are shown 1-based, matching the numbers that set, insert and remove take
                // through parseIndex.
                for (int i = 0; i < s.steps.size(); i++) {
                    String step = s.steps.get(i);
                    ITextComponent line = ChatUtil.component(" &8" + (i + 1) + ". &f" + step + " ");

                    ITextComponent edit = ChatUtil.component("&e[✎]");
                    // SUGGEST_COMMAND only fills the chat box, so the admin can edit the prefilled
                    // step text before sending the set command.
                    edit.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                            "/script set " + s.name + " " + (i + 1) + " " + step));
                    edit.func_150256_b().func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            ChatUtil.component("&eИзменить шаг")));

                    ITextComponent del = ChatUtil.component(" &c[✖]");
                    // The delete button uses RUN_COMMAND, so a single click removes step i+1 with
                    // no confirmation.
                    del.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/script remove " + s.name + " " + (i + 1)));
                    del.func_150256_b().func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            ChatUtil.component("&cУдалить шаг")));

                    // The edit and delete buttons are appended to the step line, so all three
                    // parts go out as one chat message.
                    line.func_150257_a(edit);
                    line.func_150257_a(del);
                    ChatUtil.send(sender, line);
                }
                ITextComponent add = ChatUtil.component(" &a[+ шаг]");
                add.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                        "/script add " + s.name + " "));
                ChatUtil.send(sender, add);
                return;
            }

            case "delete":
                ScriptManager.delete(s.name);
                ChatUtil.send(sender, "&aСценарий &f" + s.name + " &aудалён.");
                return;

            case "desc":
                // desc with no text after the name clears the description to an empty string.
                s.description = args.length > 2 ? func_180529_a(args, 2) : "";
                ScriptManager.save();
                ChatUtil.send(sender, "&aОписание обновлено.");
                return;

            case "parallel":
                // Each call flips the flag, so running parallel twice restores the previous value.
                s.allowParallel = !s.allowParallel;
                ScriptManager.save();
                ChatUtil.send(sender, "&aПараллельный запуск: &f" + (s.allowParallel ? "да" : "нет"));
                return;

            case "add": {
                // add with a name but no step text shows step help and changes nothing.
                if (args.length < 3) { help(sender); return; }
                String step = func_180529_a(args, 2);
                // validate returns null for an acceptable step and an error message otherwise; on
                // error nothing is added or saved.
                String error = ScriptManager.validate(step);
                if (error != null) { ChatUtil.send(sender, "&c" + error); return; }
                s.steps.add(step);
                ScriptManager.save();
                ChatUtil.send(sender, "&aШаг " + s.steps.size() + ": &f" + step);
                return;
            }

            case "insert":
            case "set": {
                if (args.length < 4) {
                    ChatUtil.send(sender, "&cИспользование: &f/script " + sub + " <имя> <номер> <шаг>");
                    return;
                }
                // The index is 0-based, or -1 for text that is not a number.
                int index = parseIndex(args[2]);
                String step = func_180529_a(args, 3);
                String error = ScriptManager.validate(step);
                if (error != null) { ChatUtil.send(sender, "&c" + error); return; }
                if ("set".equals(sub)) {
                    // set only replaces an existing step. With 3 steps, "set name 4 ..." gives
                    // index 3 and is rejected.
                    if (index < 0 || index >= s.steps.size()) {
                        ChatUtil.send(sender, "&cНет шага №" + args[2]);
                        return;
                    }
                    s.steps.set(index, step);
                } else {
                    // insert clamps instead of rejecting. With 3 steps, a number of 10 gives index
                    // 9, clamped to 3, so the step is appended. A number of 0 or non-numeric text
                    // gives -1, clamped to 0, so the step goes first.
                    s.steps.add(Math.max(0, Math.min(index, s.steps.size())), step);
                }
                ScriptManager.save();
                ChatUtil.send(sender, "&aГотово.");
                return;
            }

            case "remove": {
                // A missing number becomes -1, so the bounds check below reports it with "?".
                int index = args.length > 2 ? parseIndex(args[2]) : -1;
                if (index < 0 || index >= s.steps.size()) {
                    ChatUtil.send(sender, "&cНет шага №" + (args.length > 2 ? args[2] : "?"));
                    return;
                }
                String removed = s.steps.remove(index);
                ScriptManager.save();
                ChatUtil.send(sender, "&aУдалён шаг: &f" + removed);
                return;
            }

            case "run": {
                // The player may be given as the third argument; otherwise the sender runs the
                // script on itself when it is a player.
                EntityPlayerMP target = args.length > 2 ? PlayerUtil.online(args[2])
                        : sender instanceof EntityPlayerMP ? (EntityPlayerMP) sender : null;
                if (target == null) { ChatUtil.send(sender, "&cИгрок не в сети."); return; }
                boolean started = ScriptRunner.start(target, s.name, "command");
                // A player running a script on themselves gets no message on success. A false
                // result is always reported as the script already running for that player.
                if (sender != target || !started) {
                    ChatUtil.send(sender, started
                            ? "&aСценарий &f" + s.name + " &aзапущен для &f" + target.func_70005_c_()
                            : "&eСценарий уже идёт у этого игрока.");
                }
                return;
            }

            default:
                // Covers subcommands given with a name that no case above matches.
                ChatUtil.send(sender, "&cИспользование: &f" + func_71518_a(sender));
        }
    }

    /**
     * Converts a 1-based number to a 0-based index: "2" gives 1 and " 3 " gives 2 after trimming.
     * "0" gives -1, and non-numeric or out-of-range text throws NumberFormatException, which also
     * yields -1, so callers need only a bounds check.
     */
    private static int parseIndex(String s) {
        try { return Integer.parseInt(s.trim()) - 1; } catch (NumberFormatException ex) { return -1; }
    }

    private static void help(ICommandSender sender) {
        // Lists the step keywords that are also offered as completions for the third argument of
        // add.
        ChatUtil.sendRaw(sender, "&7Шаги: &fmsg &7текст | &ftitle &7заголовок|подзаголовок | &factionbar &7текст");
        ChatUtil.sendRaw(sender, "&f sound &7id [громкость высота] | &fwait &740 или 2s | &fcmd &7команда от сервера");
        ChatUtil.sendRaw(sender, "&f pcmd &7команда от игрока | &ftp &7x y z | &ftpworld &7мир [x y z]");
        ChatUtil.sendRaw(sender, "&f activate &7имя | &frequire role &7vip | &frequire age &7>=16 | &frun &7сценарий | &fstop");
        ChatUtil.sendRaw(sender, "&7Подстановки: &f%player% %x% %y% %z% %name%");
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos targetPos) {
        // The first argument completes to subcommand names, including parallel, which the usage
        // string does not list.
        if (args.length == 1) {
            return func_71530_a(args, new String[]{"list", "show", "create", "delete", "add", "insert", "set",
                    "remove", "desc", "run", "stop", "reload", "parallel"});
        }
        // For the second argument every subcommand except stop completes script names; stop
        // completes online player names instead. The comparison ignores case, like the lowercased
        // dispatch.
        if (args.length == 2 && !"stop".equalsIgnoreCase(args[0])) {
            return func_175762_a(args, ScriptManager.names());
        }
        if (args.length == 2) {
            return func_71530_a(args, server.func_71213_z());
        }
        // For run the third argument completes to online player names; for add it completes to
        // step keywords.
        if (args.length == 3 && "run".equalsIgnoreCase(args[0])) {
            return func_71530_a(args, server.func_71213_z());
        }
        if (args.length == 3 && "add".equalsIgnoreCase(args[0])) {
            return func_71530_a(args, new String[]{"msg", "title", "actionbar", "sound", "wait", "cmd",
                    "pcmd", "tp", "tpworld", "activate", "require", "run", "stop"});
        }
        // Later arguments, such as step text and numbers, get no suggestions.
        return new ArrayList<>();
    }
}
