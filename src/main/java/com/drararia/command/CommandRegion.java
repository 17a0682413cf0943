/*
 * Runs the admin chat command for portals or trigger zones, and one instance serves each kind
 * given to the constructor. The first argument picks a subcommand. The list and menu subcommands
 * work without a region name. Every other subcommand first resolves a region by name and then
 * reads or changes it. Edits made through set and cmd are followed by RegionManager.changed(). The
 * static set helper checks a single field and returns an error text or null. Tab completion offers
 * the same subcommands, region names of this kind, field names and online players.
 */
package com.drararia.command;

import com.drararia.dates.AgeFilter;
import com.drararia.region.Region;
import com.drararia.region.RegionManager;
import com.drararia.region.RegionScreen;
import com.drararia.script.ScriptManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldNames;
import com.drararia.world.WorldTeleport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

/**
 * Консольное управление порталами и зонами-триггерами.
 *   /portal list
 *   /portal menu [&lt;имя&gt;]
 *   /portal info &lt;имя&gt;
 *   /portal set &lt;имя&gt; &lt;поле&gt; &lt;значение&gt;    (пустое/прочерк/none — очистить)
 *   /portal cmd &lt;имя&gt; add &lt;команда&gt; | clear      (ведущие / отбрасываются)
 *   /portal test &lt;имя&gt; [ник]    сработать вход
 *   /portal reset &lt;имя&gt; [ник]   забыть, кого уже тронуло
 *   /portal tp &lt;имя&gt;
 *   /portal remove &lt;имя&gt;
 * Алиасы: /portals, /triggers.
 */
public class CommandRegion extends CommandBase {

    /**
     * These are the field names that set() accepts, and each one has its own case there, for
     * example "deny" writes denyMessage. The same list is shown in error messages and offered by
     * tab completion, so a new field needs a case in set() and an entry here.
     */
    private static final List<String> FIELDS = Arrays.asList(
            "message", "title", "sound", "script", "mode", "cooldown",
            "roles", "age", "deny", "enabled", "activation", "target", "targetmode");

    /**
     * Only the exact value "portal" selects portal wording and the portal name and alias. Any
     * other value gives the trigger variants. The value is also passed on to RegionManager.all and
     * RegionScreen.openList, which filter by it.
     */
    private final String kind;

    public CommandRegion(String kind) {
        this.kind = kind;
    }

    private boolean portal() {
        return "portal".equals(kind);
    }

    @Override
    public String func_71517_b() {
        return portal() ? "portal" : "trigger";
    }

    @Override
    public List<String> func_71514_a() {
        return portal() ? Arrays.asList("portals") : Arrays.asList("triggers");
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/" + func_71517_b() + " <list|menu|info|tp|test|set|cmd|reset|remove> ...";
    }

    @Override
    public int func_82362_a() {
        // Permission level 2 is what the base check in func_184882_a uses. Perms.isAdmin can grant
        // access on its own.
        return 2;
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        return Perms.isAdmin(sender) || super.func_184882_a(server, sender);
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) {
        EntityPlayerMP player = sender instanceof EntityPlayerMP ? (EntityPlayerMP) sender : null;
        // With no arguments, a player gets the menu and the console gets the list, because the
        // menu can only open in game. Subcommand names are case-insensitive.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT)
                : (player != null ? "menu" : "list");

        if ("list".equals(sub)) {
            List<Region> list = RegionManager.all(kind);
            ChatUtil.send(sender, "&6=== " + (portal() ? "Порталы" : "Зоны-триггеры") + " (" + list.size() + ") ===");
            for (Region r : list) {
                // For portals the line shows the destination. When targetMode is "portal" it shows
                // targetTitle(). Otherwise it shows the raw target, or a red "not configured" when
                // target is empty.
                String text = " &f" + r.name + " &7" + WorldNames.displayName(r.dim)
                        + " " + r.describeArea()
                        + (r.isPortal() ? " → &f" + ("portal".equals(r.targetMode) ? r.targetTitle()
                                : r.target.isEmpty() ? "&cне настроен" : r.target) : "")
                        + (r.enabled ? "" : " &c(выкл)");
                // Players get a clickable line that runs the menu subcommand for that region. The
                // console gets plain text.
                ChatUtil.send(sender, player == null ? ChatUtil.component(text)
                        : ChatUtil.link(text, "/" + func_71517_b() + " menu " + r.name, "&eНастроить"));
            }
            if (list.isEmpty()) {
                ChatUtil.sendRaw(sender, " &7пусто. Возьми " + (portal() ? "палочку порталов" : "палочку триггера")
                        + " из вкладки мода в креативе.");
            }
            return;
        }
        if ("menu".equals(sub)) {
            if (player == null) {
                ChatUtil.send(sender, "&cМеню открывается только в игре.");
                return;
            }
            if (args.length > 1) {
                // The lookup goes by name only and ignores kind.
                Region r = RegionManager.get(args[1]);
                if (r == null) {
                    ChatUtil.send(sender, "&cНет области &f" + args[1]);
                    return;
                }
                new RegionScreen(player, r.name).open();
            } else {
                RegionScreen.openList(player, kind);
            }
            return;
        }

        // Every subcommand below needs a region name. The name is resolved before the switch, so a
        // missing region is reported before an unknown subcommand is.
        if (args.length < 2) {
            ChatUtil.send(sender, "&cИспользование: &f" + func_71518_a(sender));
            return;
        }
        Region r = RegionManager.get(args[1]);
        if (r == null) {
            ChatUtil.send(sender, "&cНет области &f" + args[1] + " &7(/" + func_71517_b() + " list)");
            return;
        }

        switch (sub) {
            case "info":
                ChatUtil.send(sender, "&6=== " + (r.isPortal() ? "Портал " : "Зона ") + r.name + " ===");
                ChatUtil.sendRaw(sender, " &7Мир: &f" + WorldNames.displayName(r.dim) + " (" + r.dim + ") &7" + r.describeArea());
                ChatUtil.sendRaw(sender, " &7Срабатывает: &f" + r.modeTitle() + (r.enabled ? "" : " &c(выключено)"));
                if (!r.message.isEmpty()) {
                    ChatUtil.sendRaw(sender, " &7Сообщение: &f" + r.message);
                }
                if (!r.title.isEmpty()) {
                    ChatUtil.sendRaw(sender, " &7Заголовок: &f" + r.title);
                }
                if (!r.sound.isEmpty()) {
                    ChatUtil.sendRaw(sender, " &7Звук: &f" + r.sound);
                }
                for (String c : r.commands) {
                    ChatUtil.sendRaw(sender, " &7Команда: &f/" + c);
                }
                if (!r.script.isEmpty()) {
                    ChatUtil.sendRaw(sender, " &7Сценарий: &f" + r.script);
                }
                ChatUtil.sendRaw(sender, " &7«Активация» для квестов: &f" + (r.activation ? "да" : "нет")
                        + " &7| роли: &f" + (r.roles.isEmpty() ? "—" : String.join(", ", r.roles))
                        + " &7| возраст: &f" + (r.age.isEmpty() ? "—" : r.age));
                if (r.isPortal()) {
                    ChatUtil.sendRaw(sender, " &7Ведёт в: &f" + ("portal".equals(r.targetMode) ? r.targetTitle()
                            : r.target.isEmpty() ? "не выбрано" : r.target)
                            + " &7(" + r.targetMode + ")");
                }
                return;
            case "set":
                if (args.length < 3) {
                    ChatUtil.send(sender, "&cПоля: &f" + String.join(", ", FIELDS));
                    return;
                }
                // The value is everything from the fourth argument on. With only a field given,
                // the value is empty and set() treats it as a request to clear.
                String value = args.length > 3 ? func_180529_a(args, 3) : "";
                String error = set(r, args[2].toLowerCase(Locale.ROOT), value);
                if (error != null) {
                    ChatUtil.send(sender, "&c" + error);
                    return;
                }
                // The change is only signalled after set() returns null, so a rejected value
                // leaves nothing to save. The reply echoes the field as typed and the untrimmed
                // value.
                RegionManager.changed();
                ChatUtil.send(sender, "&aГотово: &f" + r.name + "." + args[2] + " = " + value);
                return;
            case "cmd":
                if (args.length < 3) {
                    ChatUtil.send(sender, "&cИспользование: &f/" + func_71517_b() + " cmd <имя> add <команда> | clear");
                    return;
                }
                // "clear" is checked first and needs no further arguments. "add" with no command
                // text falls into the error branch.
                if ("clear".equalsIgnoreCase(args[2])) {
                    r.commands.clear();
                } else if (!"add".equalsIgnoreCase(args[2]) || args.length <= 3) {
                    ChatUtil.send(sender, "&cadd <команда> или clear");
                    return;
                } else {
                    String c = func_180529_a(args, 3);
                    // All leading slashes are removed, so "//say hi" is stored as "say hi". The
                    // info subcommand adds one slash back when it shows the command.
                    while (c.startsWith("/")) {
                        c = c.substring(1);
                    }
                    r.commands.add(c);
                }
                RegionManager.changed();
                ChatUtil.send(sender, "&aКоманд: &f" + r.commands.size());
                return;
            case "test": {
                // Without a name the sender is the target. From the console this is null and gives
                // the "not online" reply.
                EntityPlayerMP target = args.length > 2 ? PlayerUtil.online(args[2]) : player;
                if (target == null) {
                    ChatUtil.send(sender, "&cИгрок не в сети.");
                    return;
                }
                RegionManager.fire(target, r, true);
                ChatUtil.send(sender, "&aСработало для &f" + target.func_70005_c_());
                return;
            }
            case "reset": {
                // Without a name, null is passed to resetState. The reply shows the count it
                // returns.
                UUID id = args.length > 2 ? PlayerUtil.uuidOf(args[2]) : null;
                ChatUtil.send(sender, "&aСброшено у игроков: &f" + RegionManager.resetState(r.name, id));
                return;
            }
            case "tp":
                // From the console this does nothing and sends no reply.
                if (player != null) {
                    WorldTeleport.teleport(player, WorldTeleport.near(player, r.dim, r.center()));
                }
                return;
            case "remove":
            // "delete" works as a synonym but is not offered by tab completion.
            case "delete":
                RegionManager.remove(r.name);
                ChatUtil.send(sender, "&aУдалено: &f" + r.name);
                return;
            default:
                ChatUtil.send(sender, "&cИспользование: &f" + func_71518_a(sender));
        }
    }

    /** Записать одно поле. null — успех, иначе текст ошибки. */
    @Nullable
    private static String set(Region r, String field, String value) {
        // Validation and matching use the trimmed v. Message, title and deny keep the value
        // exactly as typed, spaces included, while sound is stored trimmed.
        String v = value.trim();
        // An empty value, "-" or "none" in any case means clear. Fields with their own parsing,
        // such as mode, cooldown and the booleans, do not look at this flag.
        boolean clear = v.isEmpty() || "-".equals(v) || "none".equalsIgnoreCase(v);
        switch (field) {
            case "message":
                r.message = clear ? "" : value;
                return null;
            case "title":
                r.title = clear ? "" : value;
                return null;
            case "sound":
                r.sound = clear ? "" : v;
                return null;
            case "script":
                r.script = clear ? "" : ScriptManager.key(v);
                return null;
            case "deny":
                r.denyMessage = clear ? "" : value;
                return null;
            case "mode":
                // The comparison is case-sensitive after trimming, so "Enter" is rejected.
                if (!(v.equals("enter") || v.equals("once") || v.equals("cooldown"))) {
                    return "mode: enter, once или cooldown";
                }
                r.mode = v;
                return null;
            case "cooldown":
                try {
                    // Negative numbers are clamped, so "-5" gives 0. The clear words and an empty
                    // value fail to parse and return the error text.
                    r.cooldownSeconds = Math.max(0, Integer.parseInt(v));
                    return null;
                } catch (NumberFormatException e) {
                    return "нужно число секунд";
                }
            case "roles":
                // The roles are cleared before anything is added, so each set replaces the whole
                // list. For example, " Admin, ,guard" becomes [admin, guard], because blanks are
                // skipped and entries are lowercased.
                r.roles.clear();
                if (!clear) {
                    for (String part : v.split(",")) {
                        if (!part.trim().isEmpty()) {
                            r.roles.add(part.trim().toLowerCase(Locale.ROOT));
                        }
                    }
                }
                return null;
            case "age":
                // The value is stored as the original text only after AgeFilter.parse accepts it.
                // Clearing skips the check.
                if (!clear && AgeFilter.parse(v) == null) {
                    return "фильтр: 18, >=16, <=12, 14-17";
                }
                r.age = clear ? "" : v;
                return null;
            case "enabled":
                // Any value that parseBool does not recognise, including an empty one, gives
                // false.
                r.enabled = parseBool(v);
                return null;
            case "activation":
                r.activation = parseBool(v);
                return null;
            case "target":
                // The target must resolve to a world or name a world group. Clearing bypasses this
                // check.
                if (!clear && WorldNames.resolve(v) == null && !WorldNames.isGroup(v)) {
                    return "нет мира/подмира «" + v + "»";
                }
                r.target = clear ? "" : v;
                return null;
            case "targetmode":
                if (!(v.equals("spawn") || v.equals("last") || v.equals("point"))) {
                    return "targetmode: spawn, last или point";
                }
                r.targetMode = v;
                return null;
            default:
                return "поля: " + String.join(", ", FIELDS);
        }
    }

    private static boolean parseBool(String v) {
        String s = v.toLowerCase(Locale.ROOT);
        // The accepted words match regardless of case. Anything else, "yes" for example, counts as
        // false.
        return s.equals("true") || s.equals("on") || s.equals("да") || s.equals("1") || s.equals("вкл");
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args,
                                       @Nullable BlockPos targetPos) {
        // args.length is the position being completed. 1 is the subcommand and 2 is a region name
        // limited to this command's kind.
        if (args.length == 1) {
            return func_71530_a(args, new String[]{"list", "menu", "info", "tp", "test", "set", "cmd", "reset", "remove"});
        }
        if (args.length == 2) {
            List<String> names = new ArrayList<>();
            for (Region r : RegionManager.all(kind)) {
                names.add(r.name);
            }
            return func_175762_a(args, names);
        }
        if (args.length == 3 && "set".equalsIgnoreCase(args[0])) {
            return func_175762_a(args, FIELDS);
        }
        if (args.length == 3 && "cmd".equalsIgnoreCase(args[0])) {
            return func_71530_a(args, new String[]{"add", "clear"});
        }
        if (args.length == 3 && ("test".equalsIgnoreCase(args[0]) || "reset".equalsIgnoreCase(args[0]))) {
            // Online player names are offered for the optional player argument of test and reset.
            return func_71530_a(args, server.func_71213_z());
        }
        return new ArrayList<>();
    }
}
