/*
 * Implements a chat command that lets any player see their own roles and the role list, and lets
 * admins create, edit, grant and revoke roles. The execute method reads the first argument as a
 * subcommand and hands the arguments to a private handler. Each handler looks up the role and
 * player and changes them through RoleManager. Handlers that edit a Role's fields call
 * role.normalize() and then RoleManager.changed() after every successful change. Tab completion
 * follows the same admin check and offers subcommands, player names, role ids, fields and
 * durations by argument position.
 */
package com.drararia.command;

import com.drararia.role.Role;
import com.drararia.role.RoleManager;
import com.drararia.role.RolesScreen;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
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
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;

public class CommandRole extends CommandBase {

    /**
     * Field names accepted by set. They appear in its error message and in tab completion for the
     * third argument, so a new case in set's switch should also be added here to be offered.
     */
    private static final List<String> FIELDS = Arrays.asList(
            "name", "color", "prefix", "priority", "xaero", "multiplier", "description");

    @Override public String func_71517_b() { return "role"; }
    @Override public List<String> func_71514_a() { return Collections.singletonList("roles"); }
    @Override public String func_71518_a(ICommandSender sender) {
        return "/role [menu|list|info|create|delete|give|take|player|set|cmd|perm|world|reload]";
    }
    @Override public int func_82362_a() { return 0; }
    /**
     * Returns true for every sender, so access is decided per subcommand inside the execute method
     * using Perms.isAdmin.
     */
    @Override public boolean func_184882_a(MinecraftServer server, ICommandSender sender) { return true; }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) {
        // Computed once and also passed to list, so non-admins get the same listing without click
        // actions.
        boolean admin = Perms.isAdmin(sender);

        // A bare /role or /role me is handled before the admin gate, so every player can see their
        // own roles. A console sender only receives the usage string.
        if (args.length == 0 || "me".equalsIgnoreCase(args[0])) {
            if (sender instanceof EntityPlayerMP) {
                showPlayer(sender, ((EntityPlayerMP) sender).func_110124_au(), sender.func_70005_c_());
                if (admin) {
                    ITextComponent line = ChatUtil.component("&7Управление: ");
                    line.func_150257_a(ChatUtil.link("&b[Окно «Роли и теги»]", "/role menu",
                            "&eОткрыть окно ролей"));
                    line.func_150257_a(ChatUtil.component(" &7или &f" + func_71518_a(sender)));
                    ChatUtil.send(sender, line);
                }
            } else {
                ChatUtil.send(sender, func_71518_a(sender));
            }
            return;
        }

        // Lowercasing with Locale.ROOT keeps subcommand matching independent of the server's
        // default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // The only subcommand besides me that non-admins may run, so it returns before the admin
        // check below.
        if ("list".equals(sub)) { list(sender, admin); return; }

        if (!admin) {
            ChatUtil.send(sender, "&cУправлять ролями может только админ. Свои роли: &f/role");
            return;
        }
        // Several aliases share a branch: menu/gui, delete/remove, give/add, player/who,
        // cmd/command and perm/permission. Tab completion offers only the first name of each pair.
        switch (sub) {
            case "menu":
            case "gui":
                if (sender instanceof EntityPlayerMP) RolesScreen.open((EntityPlayerMP) sender);
                else ChatUtil.send(sender, "&cОкно ролей открывается только в игре. Из консоли: &f" + func_71518_a(sender));
                break;
            case "info": info(sender, args); break;
            case "create": create(sender, args); break;
            case "delete":
            case "remove":
                if (args.length < 2) { ChatUtil.send(sender, "&cИспользование: &f/role delete <роль>"); return; }
                // The boolean from RoleManager.delete chooses between the success message and the
                // "no such role" message.
                ChatUtil.send(sender, RoleManager.delete(args[1])
                        ? "&aРоль &f" + args[1] + " &aудалена (и снята со всех игроков)."
                        : "&cРоли &f" + args[1] + " &cнет.");
                break;
            case "give":
            case "add": give(sender, args); break;
            case "take": take(sender, args); break;
            case "player":
            case "who":
                if (args.length < 2) { ChatUtil.send(sender, "&cИспользование: &f/role player <ник>"); return; }
                // A null UUID means the name could not be resolved. No lookup is attempted with
                // it.
                UUID id = PlayerUtil.uuidOf(args[1]);
                if (id == null) { ChatUtil.send(sender, "&cИгрок &f" + args[1] + " &cне найден."); return; }
                showPlayer(sender, id, args[1]);
                break;
            case "set": set(sender, args); break;
            case "cmd":
            case "command": editList(sender, args, "cmd"); break;
            case "perm":
            case "permission": editList(sender, args, "perm"); break;
            case "world": editList(sender, args, "world"); break;
            // Load runs before syncAll, so the sync works on the freshly read roles; the reverse
            // order would push the data that was in memory before the reload.
            case "reload":
                RoleManager.load();
                RoleManager.syncAll();
                ChatUtil.send(sender, "&aРоли перечитаны: &f" + RoleManager.all().size());
                break;
            default:
                ChatUtil.send(sender, "&cИспользование: &f" + func_71518_a(sender));
                break;
        }
    }

    // ---- подкоманды ----

    private void list(ICommandSender sender, boolean admin) {
        List<Role> roles = RoleManager.all();
        ChatUtil.send(sender, "&6=== Роли (" + roles.size() + ") ===");
        if (roles.isEmpty()) ChatUtil.sendRaw(sender, " &7пусто. Создать: &f/role create <id> <название>");
        for (Role role : roles) {
            // Each line shows the title, id, optional tag and holder count. RoleManager.holders is
            // called once per role.
            ITextComponent line = ChatUtil.component(" " + role.title() + " &8(" + role.id + ")"
                    + (role.prefix.isEmpty() ? "" : " &7тег: " + role.prefix)
                    + " &7игроков: &f" + RoleManager.holders(role.id).size());
            if (admin) {
                // Click and hover are set on the style of the whole line component, so clicking
                // anywhere on it runs /role info for that role. They are added only for admins
                // because info is admin-only.
                line.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/role info " + role.id));
                line.func_150256_b().func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        ChatUtil.component("&eКлик — подробности")));
            }
            ChatUtil.send(sender, line);
        }
    }

    /**
     * Prints every field of one role, then its holders, then reminder lines for the set and
     * list-editing syntax.
     */
    private void info(ICommandSender sender, String[] args) {
        if (args.length < 2) { ChatUtil.send(sender, "&cИспользование: &f/role info <роль>"); return; }
        Role role = RoleManager.get(args[1]);
        if (role == null) { ChatUtil.send(sender, "&cРоли &f" + args[1] + " &cнет. Список: &f/role list"); return; }

        ChatUtil.send(sender, "&6=== Роль " + role.title() + " &8(" + role.id + ") &6===");
        if (!role.description.isEmpty()) ChatUtil.sendRaw(sender, " &7" + role.description);
        ChatUtil.sendRaw(sender, " &7Тег в чате: " + (role.prefix.isEmpty() ? "&8нет" : role.prefix)
                + " &7| приоритет: &f" + role.priority);
        ChatUtil.sendRaw(sender, " &7Телепорт по карте Xaero: " + (role.xaeroTp ? "&aда" : "&8нет")
                + " &7| множитель наград: &fx" + Fmt.price(role.rewardMultiplier));
        ChatUtil.sendRaw(sender, " &7Команды: &f" + (role.commands.isEmpty() ? "—" : joinNames(role.commands)));
        ChatUtil.sendRaw(sender, " &7Права: &f" + (role.permissions.isEmpty() ? "—" : joinNames(role.permissions)));
        ChatUtil.sendRaw(sender, " &7Миры для /world: &f" + (role.worlds.isEmpty() ? "—" : joinNames(role.worlds)));

        List<UUID> holders = RoleManager.holders(role.id);
        StringBuilder names = new StringBuilder();
        // At most 30 names are resolved and printed. With 45 holders, the first 30 names appear
        // followed by " …", while the count in parentheses still reads 45.
        for (int i = 0; i < holders.size() && i < 30; i++) {
            if (i > 0) names.append(", ");
            names.append(PlayerUtil.nameOf(holders.get(i)));
        }
        if (holders.size() > 30) names.append(" …");
        ChatUtil.sendRaw(sender, " &7Игроки (" + holders.size() + "): &f" + (holders.isEmpty() ? "—" : names));

        ChatUtil.sendRaw(sender, " &8/role set " + role.id + " <name|color|prefix|priority|xaero|multiplier|description> <значение>");
        ChatUtil.sendRaw(sender, " &8/role cmd|perm|world " + role.id + " add|remove <значение>");
    }

    private void create(ICommandSender sender, String[] args) {
        if (args.length < 2) {
            ChatUtil.send(sender, "&cИспользование: &f/role create <id> [название]");
            ChatUtil.sendRaw(sender, " &7id — латиница, цифры и _, например &fvip&7, &fmoder&7, &fbuilder");
            return;
        }
        // For "/role create vip Gold Member" the id is vip and the display name is built from the
        // arguments from index 2 on. For "/role create vip" the id doubles as the name.
        String name = args.length > 2 ? func_180529_a(args, 2) : args[1];
        // A null result is treated as failure. The message lists the likely causes without telling
        // them apart.
        Role role = RoleManager.create(args[1], name);
        if (role == null) {
            ChatUtil.send(sender, "&cНе получилось: id занят или содержит не только латиницу/цифры/_ (до 32 символов).");
            return;
        }
        ChatUtil.send(sender, "&aРоль создана: " + role.title() + " &8(" + role.id + ")");
        ChatUtil.sendRaw(sender, " &7Выдать: &f/role give <ник> " + role.id + " [дней]");
        ChatUtil.sendRaw(sender, " &7Тег: &f/role set " + role.id + " prefix &6[" + role.name + "]");
        ChatUtil.sendRaw(sender, " &7Команды: &f/role cmd " + role.id + " add tp");
    }

    private void give(ICommandSender sender, String[] args) {
        if (args.length < 3) {
            ChatUtil.send(sender, "&cИспользование: &f/role give <ник> <роль> [срок: 30 | 30d | 12h | 90m]");
            return;
        }
        UUID id = PlayerUtil.uuidOf(args[1]);
        if (id == null) {
            ChatUtil.send(sender, "&cИгрок &f" + args[1] + " &cне найден (должен хотя бы раз зайти на сервер).");
            return;
        }
        Role role = RoleManager.get(args[2]);
        if (role == null) { ChatUtil.send(sender, "&cРоли &f" + args[2] + " &cнет. Список: &f/role list"); return; }

        // An until of 0 means a permanent grant. Everywhere in this class, a value above 0 is read
        // as an expiry timestamp in epoch milliseconds.
        long until = 0;
        if (args.length > 3) {
            // For example, "12h" gives 43,200,000 ms, and until becomes the current time plus
            // that. A bare "30" means 30 days.
            long duration = parseDuration(args[3]);
            // parseDuration returns -1 for unparseable or non-positive input, so "0" or "-5" is
            // rejected instead of silently becoming a permanent grant.
            if (duration <= 0) {
                ChatUtil.send(sender, "&cНе понял срок &f" + args[3] + "&c. Примеры: 30 (дней), 30d, 12h, 90m");
                return;
            }
            until = System.currentTimeMillis() + duration;
        }
        // The sender's name is passed along with the grant.
        RoleManager.give(id, role.id, until, sender.func_70005_c_());
        ChatUtil.send(sender, "&aИгроку &f" + args[1] + " &aвыдана роль " + role.title()
                + (until > 0 ? " &7до &f" + Fmt.timestamp(until) : " &7навсегда"));

        EntityPlayerMP online = PlayerUtil.online(id);
        // Notifies the target only when online and only when the target is not the sender, so
        // self-grants do not produce a duplicate message.
        if (online != null && online != sender) {
            ChatUtil.send(online, "&aТебе выдана роль " + role.title()
                    + (until > 0 ? " &7до &f" + Fmt.timestamp(until) : ""));
        }
    }

    private void take(ICommandSender sender, String[] args) {
        if (args.length < 3) { ChatUtil.send(sender, "&cИспользование: &f/role take <ник> <роль>"); return; }
        UUID id = PlayerUtil.uuidOf(args[1]);
        if (id == null) { ChatUtil.send(sender, "&cИгрок &f" + args[1] + " &cне найден."); return; }
        // The role argument goes to RoleManager.take as typed, without a RoleManager.get check. A
        // false result is reported as the player not having that role.
        ChatUtil.send(sender, RoleManager.take(id, args[2])
                ? "&aРоль &f" + args[2] + " &aснята с &f" + args[1]
                : "&cУ игрока &f" + args[1] + " &cнет роли &f" + args[2]);
    }

    /**
     * Lists a player's assignments with expiry and time remaining. The remaining time is computed
     * from the current clock on each call.
     */
    private void showPlayer(ICommandSender sender, UUID id, String name) {
        List<RoleManager.Assignment> list = RoleManager.assignments(id);
        ChatUtil.send(sender, "&6Роли &f" + name + "&6: " + (list.isEmpty() ? "&7нет" : ""));
        for (RoleManager.Assignment a : list) {
            Role role = RoleManager.get(a.role);
            // Assignments whose role no longer resolves are skipped silently. The header can
            // therefore show no "none" marker and still have no lines under it.
            if (role == null) continue;
            ChatUtil.sendRaw(sender, " " + role.title() + (a.until > 0
                    ? " &7до &f" + Fmt.timestamp(a.until) + " &7(осталось " + Fmt.duration(a.until - System.currentTimeMillis()) + ")"
                    : " &7навсегда"));
        }
    }

    private void set(ICommandSender sender, String[] args) {
        if (args.length < 4) {
            ChatUtil.send(sender, "&cИспользование: &f/role set <роль> <name|color|prefix|priority|xaero|multiplier|description> <значение>");
            return;
        }
        Role role = RoleManager.get(args[1]);
        if (role == null) { ChatUtil.send(sender, "&cРоли &f" + args[1] + " &cнет."); return; }
        String field = args[2].toLowerCase(Locale.ROOT);
        // The value is joined from index 3 on, so names, prefixes and descriptions may contain
        // spaces.
        String value = func_180529_a(args, 3);

        try {
            switch (field) {
                case "name": role.name = value; break;
                // "6" becomes "&6", and "&6" is kept as is.
                case "color": role.color = value.startsWith("&") ? value : "&" + value; break;
                // "-" or "none" (in any case) clears the prefix. Any other text replaces it.
                case "prefix": role.prefix = ("-".equals(value) || "none".equalsIgnoreCase(value)) ? "" : value; break;
                case "priority": role.priority = Integer.parseInt(value.trim()); break;
                case "xaero": role.xaeroTp = parseBool(value); break;
                // Accepts a comma decimal, so "1,5" becomes 1.5. Negative values are clamped to 0.
                case "multiplier": role.rewardMultiplier = Math.max(0, Double.parseDouble(value.trim().replace(',', '.'))); break;
                case "description": role.description = value; break;
                default:
                    ChatUtil.send(sender, "&cПоля: &f" + joinNames(FIELDS));
                    return;
            }
        } catch (NumberFormatException e) {
            ChatUtil.send(sender, "&cНужно число: &f" + value);
            return;
        }
        // Reached only after a valid field was set. An unknown field returns earlier, so nothing
        // is marked changed.
        role.normalize();
        RoleManager.changed();
        ChatUtil.send(sender, "&aРоль " + role.title() + "&a: " + field + " = &f" + value);
    }

    private void editList(ICommandSender sender, String[] args, String kind) {
        if (args.length < 4) {
            ChatUtil.send(sender, "&cИспользование: &f/role " + kind + " <роль> add|remove <значение>");
            return;
        }
        Role role = RoleManager.get(args[1]);
        if (role == null) { ChatUtil.send(sender, "&cРоли &f" + args[1] + " &cнет."); return; }
        // The kind selects one of the role's own lists, and that list is modified in place.
        List<String> list = "cmd".equals(kind) ? role.commands : ("perm".equals(kind) ? role.permissions : role.worlds);
        String value = args[3].trim();
        // Command entries are normalised: "//TP" becomes "tp". Permissions and worlds are only
        // trimmed, so their case is kept.
        if ("cmd".equals(kind)) {
            while (value.startsWith("/")) value = value.substring(1);
            value = value.toLowerCase(Locale.ROOT);
        }
        // Any action word other than "add" is treated as removal, so "del" also removes.
        boolean add = "add".equalsIgnoreCase(args[2]);
        if (add) {
            // Adding an existing value does not duplicate it, but the change is still reported and
            // marked changed.
            if (!list.contains(value)) list.add(value);
        } else if (!list.remove(value)) {
            ChatUtil.send(sender, "&cВ списке нет &f" + value);
            return;
        }
        role.normalize();
        RoleManager.changed();
        ChatUtil.send(sender, "&aРоль " + role.title() + "&a: " + (add ? "добавлено" : "убрано") + " &f" + value);
        if ("cmd".equals(kind) && add) {
            ChatUtil.sendRaw(sender, " &7Игроки с этой ролью смогут выполнять &f/" + value + " &7без OP.");
        }
    }

    // ---- разбор ввода ----

    /** "30" (дни), "30d", "12h", "90m" -> миллисекунды, или -1. */
    private static long parseDuration(String text) {
        // The suffix may be Latin or Cyrillic, and with no suffix the unit is days. Fractions
        // work: "1.5h" gives 1.5 × 3,600,000 = 5,400,000 ms.
        String s = text.trim().toLowerCase(Locale.ROOT);
        long unit = 24L * 3600 * 1000;
        if (s.endsWith("d") || s.endsWith("д")) { s = s.substring(0, s.length() - 1); }
        else if (s.endsWith("h") || s.endsWith("ч")) { unit = 3600L * 1000; s = s.substring(0, s.length() - 1); }
        else if (s.endsWith("m") || s.endsWith("м")) { unit = 60L * 1000; s = s.substring(0, s.length() - 1); }
        try {
            double v = Double.parseDouble(s.replace(',', '.'));
            // The cast truncates fractional milliseconds. "NaN" parses but casts to 0, which give
            // rejects with its check for values of 0 or less.
            return v <= 0 ? -1 : (long) (v * unit);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean parseBool(String v) {
        String s = v.trim().toLowerCase(Locale.ROOT);
        // Any unrecognised word yields false, so a typo switches the flag off rather than raising
        // an error.
        return s.equals("true") || s.equals("on") || s.equals("yes") || s.equals("да") || s.equals("1") || s.equals("вкл");
    }

    /**
     * Returns an empty string for an empty list. Callers check isEmpty first and show "—" instead.
     */
    private static String joinNames(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    // ---- табуляция ----

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos targetPos) {
        // Mirrors the dispatch gate: non-admins get completions only for the first argument, and
        // only me and list.
        if (!Perms.isAdmin(sender)) {
            return args.length == 1 ? func_71530_a(args, new String[]{"me", "list"}) : new ArrayList<>();
        }
        if (args.length == 1) {
            return func_71530_a(args, new String[]{"menu", "list", "info", "create", "delete",
                    "give", "take", "player", "set", "cmd", "perm", "world", "reload"});
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            // Online players are offered as the second argument for subcommands that take a
            // nickname, and role ids for those that take a role. Aliases such as remove or who get
            // no suggestions here.
            if ("give".equals(sub) || "take".equals(sub) || "player".equals(sub)) {
                return func_71530_a(args, server.func_71213_z());
            }
            if ("info".equals(sub) || "delete".equals(sub) || "set".equals(sub)
                    || "cmd".equals(sub) || "perm".equals(sub) || "world".equals(sub)) {
                return func_175762_a(args, RoleManager.ids());
            }
        }
        if (args.length == 3) {
            // give and take take the role as their third argument, so role ids are offered at this
            // position.
            if ("give".equals(sub) || "take".equals(sub)) return func_175762_a(args, RoleManager.ids());
            if ("set".equals(sub)) return func_175762_a(args, FIELDS);
            if ("cmd".equals(sub) || "perm".equals(sub) || "world".equals(sub)) {
                return func_71530_a(args, new String[]{"add", "remove"});
            }
        }
        // Only "cmd add" gets suggestions for the value. They come from the key set of the map
        // obtained from the server.
        if (args.length == 4 && "cmd".equals(sub) && "add".equalsIgnoreCase(args[2])) {
            return func_175762_a(args, server.func_71187_D().func_71555_a().keySet());
        }
        // Sample durations in the forms that parseDuration accepts.
        if (args.length == 4 && "give".equals(sub)) {
            return func_71530_a(args, new String[]{"7d", "30d", "12h"});
        }
        return new ArrayList<>();
    }
}
