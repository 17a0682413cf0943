/*
 * Routes the /subworld command. Any sender who fails Perms.isAdmin is sent straight to
 * WorldsScreen, while admins pick a subcommand by the lower-cased first argument, and no arguments
 * means menu. Most subcommands resolve the second argument through sub(), which reports a missing
 * or unknown id and returns null so the branch can simply return. Changes go through
 * SubworldRegistry, SubworldManager, SubworldBorder and GlitchStorage, and registry edits are
 * followed by save or saveIfDirty. Tab completion follows the same argument positions and offers
 * nothing to non-admins.
 */
package com.drararia.command;

import com.drararia.subworld.GlitchStorage;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldBorder;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldDims;
import com.drararia.subworld.SubworldManager;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldTeams;
import com.drararia.subworld.SubworldTeleport;
import com.drararia.subworld.SubworldUploads;
import com.drararia.subworld.menu.SubworldScreen;
import com.drararia.subworld.menu.WorldsScreen;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

/**
 * Подмиры: игрокам — экран миров, админам — список и управление: меню, телепорт,
 * опубликовать/включить/выключить, отдать/забрать доступ, раздвинуть локальные границы,
 * хранилище ГЛИТЧ игрока, свои загруженные миры и удаление подмира.
 *
 * /subworld [list|info|menu|tp|publish|enable|disable|unlock|lock|expand|glitch|uploads|delete]
 */
public class CommandSubworld extends CommandBase {

    @Override
    public String func_71517_b() {
        return "subworld";
    }

    /**
     * Adds two extra command words, subworlds and sw; a fresh list is built on each call.
     */
    @Override
    public List<String> func_71514_a() {
        List<String> a = new ArrayList<>();
        a.add("subworlds");
        a.add("sw");
        return a;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/subworld [list|info|menu|tp|publish|enable|disable|unlock|lock|expand|glitch|uploads|delete]";
    }

    /** Уровень прав 0 — права админа проверяются в самой команде. */
    public int func_82362_a() {
        return 0;
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        // Доступна всем: игрокам открывается экран миров, админам — подкоманды.
        return true;
    }

    /**
     * Looks up args[i] in SubworldRegistry. When the argument is absent or the id is unknown, it
     * tells the sender why and returns null, so callers only check for null and return without
     * sending a second message. For /subworld info with no id, args.length is 1, 1 <= 1 holds, and
     * the list hint is sent.
     */
    @Nullable
    private static Subworld sub(ICommandSender sender, String[] args, int i) {
        if (args.length <= i) {
            ChatUtil.send(sender, "&cУкажи подмир: &f/subworld list");
            return null;
        }
        Subworld s = SubworldRegistry.get(args[i]);
        if (s == null) {
            ChatUtil.send(sender, "&cПодмир &f" + args[i] + " &cне найден.");
        }
        return s;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        // The admin check runs before any argument parsing, so a non-admin typing /subworld delete
        // x confirm still only gets the worlds screen.
        boolean admin = Perms.isAdmin(sender);
        if (!admin) {
            // Игроку без прав — сразу экран миров, без разбора аргументов.
            WorldsScreen.open(func_71521_c(sender));
            return;
        }
        // Locale.ROOT makes the lower-casing independent of the server locale, so DELETE matches
        // delete under any default locale; the lowered value in sub is reused later to tell enable
        // from disable and unlock from lock.
        String sub = args.length == 0 ? "menu" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "menu": { // /subworld menu [id]
                EntityPlayerMP p = func_71521_c(sender);
                // Unlike sub(), this branch does not report a missing or unknown id; it silently
                // falls back to the general worlds screen.
                Subworld s = args.length > 1 ? SubworldRegistry.get(args[1]) : null;
                if (s != null) {
                    new SubworldScreen(p, s.id).open();
                } else {
                    WorldsScreen.open(p);
                }
                return;
            }
            case "list": {
                // The warning only precedes the listing; the list is still printed from whatever
                // the registry holds.
                if (SubworldRegistry.loadFailed()) {
                    ChatUtil.send(sender, "&cФайл подмиров world/drararia/subworlds.json не"
                            + " прочитался: подмиры не загружены, создавать новые нельзя. Исправь"
                            + " файл или верни его из бэкапа и перезапусти сервер.");
                }
                List<Subworld> all = SubworldRegistry.all();
                ChatUtil.send(sender, "&6=== Подмиры (" + all.size() + ") ===");
                for (Subworld s : all) {
                    // Counts the dims of this subworld whose isInstance is true; the count is
                    // appended only when perOwner is true.
                    int instances = 0;
                    for (SubworldDim d : SubworldRegistry.dimsOf(s.id)) {
                        if (d.isInstance()) {
                            instances++;
                        }
                    }
                    ChatUtil.sendRaw(sender, " " + (s.enabled ? "&a" : "&7") + s.id + " &f"
                            + s.name + " &7— " + s.typeTitle() + ", доступ "
                            + ChatUtil.strip(s.accessTitle()) + (s.perOwner()
                                    ? ", локальных миров: " + instances : "")
                            + (s.glitch ? " &5GLITCH" : ""));
                }
                return;
            }
            case "info": {
                Subworld s = sub(sender, args, 1);
                if (s == null) {
                    return;
                }
                ChatUtil.send(sender, "&6" + s.name + " &7(" + s.id + ")"
                        + (s.enabled ? " &aвключён" : " &cвыключен"));
                ChatUtil.sendRaw(sender, " &7Тип: &f" + s.typeTitle()
                        + " &7доступ: &f" + ChatUtil.strip(s.accessTitle()));
                // Sends one line per dimension. Owner, save name and border are added only for
                // instance dims, and the border only when it is positive.
                for (SubworldDim d : SubworldRegistry.dimsOf(s.id)) {
                    ChatUtil.sendRaw(sender, " &7измерение &f" + d.dim + " &7" + d.role
                            + (d.isInstance() ? " &f" + SubworldTeams.ownerName(d.owner)
                                    + " — " + d.saveName
                                    + (d.border > 0 ? " &7барьер " + d.border : "") : ""));
                }
                return;
            }
            case "tp": {
                Subworld s = sub(sender, args, 1);
                if (s == null) {
                    return;
                }
                EntityPlayerMP p = func_71521_c(sender);
                // Per-owner subworlds are entered through their template dimension and others
                // through the shared one. If find returns null, nothing is sent back. A third
                // argument of spawn, in any case, sets the flag passed to teleportTo.
                SubworldDim d = SubworldRegistry.find(s.id, s.perOwner() ? "template" : "shared");
                if (d != null) {
                    SubworldTeleport.teleportTo(p, d,
                            args.length > 2 && "spawn".equalsIgnoreCase(args[2]), null);
                }
                return;
            }
            case "publish": {
                Subworld s = sub(sender, args, 1);
                if (s != null) {
                    // The admin is passed to publish only when the sender is a player; from any
                    // other sender null is passed. The string that publish returns is sent back as
                    // the reply.
                    ChatUtil.send(sender, SubworldManager.publish(s,
                            sender instanceof EntityPlayerMP ? (EntityPlayerMP) sender : null));
                }
                return;
            }
            case "enable":
            case "disable": {
                Subworld s = sub(sender, args, 1);
                if (s != null) {
                    // Enable and disable share this branch and take the flag from comparing sub.
                    // The registry is then saved and SubworldDims.sync is called for the changed
                    // subworld.
                    s.enabled = "enable".equals(sub);
                    SubworldRegistry.save();
                    SubworldDims.sync(s);
                    ChatUtil.send(sender, "&aПодмир &f" + s.id + (s.enabled ? " &aвключён."
                            : " &eвыключен."));
                }
                return;
            }
            case "unlock":
            case "lock": {
                Subworld s = sub(sender, args, 1);
                if (s == null) {
                    return;
                }
                // This check comes after the subworld lookup, so an unknown id is reported before
                // a missing player name.
                if (args.length < 3) {
                    ChatUtil.send(sender, "&cИспользование: &f/subworld " + sub + " <подмир> <игрок>");
                    return;
                }
                // Access is stored under the player's UUID string, so the name is resolved first,
                // and an unknown name stops here.
                UUID uuid = PlayerUtil.uuidOf(args[2]);
                if (uuid == null) {
                    ChatUtil.send(sender, "&cИгрок &f" + args[2] + " &cне найден.");
                    return;
                }
                if ("unlock".equals(sub)) {
                    SubworldRegistry.unlock(uuid.toString(), s.id);
                    ChatUtil.send(sender, "&aДоступ в &f" + s.id + " &aоткрыт игроку &f" + args[2]);
                } else {
                    // lock reports whether an entry existed, and that result picks between the two
                    // replies.
                    boolean removed = SubworldRegistry.lock(uuid.toString(), s.id);
                    ChatUtil.send(sender, removed ? "&aДоступ закрыт."
                            : "&eУ игрока не было открытого доступа.");
                }
                return;
            }
            case "expand": {
                // Here the length check comes first, so /subworld expand id without a player shows
                // usage rather than looking up the id.
                if (args.length < 3) {
                    ChatUtil.send(sender, "&cИспользование: &f/subworld expand <подмир> <игрок> [блоков]");
                    return;
                }
                Subworld s = sub(sender, args, 1);
                if (s == null) {
                    return;
                }
                UUID uuid = PlayerUtil.uuidOf(args[2]);
                if (uuid == null) {
                    ChatUtil.send(sender, "&cИгрок &f" + args[2] + " &cне найден.");
                    return;
                }
                // amount is 0 when there is no fourth argument; otherwise args[3] is passed to
                // func_175764_a with the bounds 1 and 100000.
                int amount = args.length > 3 ? func_175764_a(args[3], 1, 100000) : 0;
                // The instance is looked up by the key that SubworldTeams.ownerKey derives from
                // the player and subworld, not by the raw UUID.
                SubworldDim d = SubworldRegistry.activeInstance(s.id, SubworldTeams.ownerKey(uuid, s));
                if (d == null) {
                    ChatUtil.send(sender, "&eУ игрока нет локального мира в этом подмире.");
                    return;
                }
                // A negative result from expand is reported as no barrier in this world; otherwise
                // r is shown as the barrier value. The registry is saved only if something marked
                // it dirty.
                int r = SubworldBorder.expand(d, amount);
                SubworldRegistry.saveIfDirty();
                ChatUtil.send(sender, r < 0 ? "&eВ этом мире нет барьера."
                        : "&aБарьер: &f" + r);
                return;
            }
            case "glitch": {
                glitch(sender, args);
                return;
            }
            case "uploads": {
                // Список своих загруженных миров с размером и ошибкой чтения, если была.
                List<SubworldUploads.Upload> list = SubworldUploads.list();
                ChatUtil.send(sender, "&6Свои миры в &f" + SubworldUploads.root().getPath()
                        + " &6(" + list.size() + ")");
                for (SubworldUploads.Upload u : list) {
                    ChatUtil.sendRaw(sender, " " + (u.error == null ? "&a" : "&7") + u.name
                            + " &7" + Fmt.bytes(u.size) + (u.error == null ? "" : " &c" + u.error));
                }
                return;
            }
            case "delete": {
                // Удаляет подмир целиком; только с подтверждением confirm и пока подмир не готовится.
                Subworld s = sub(sender, args, 1);
                if (s == null) {
                    return;
                }
                // Requires the literal third argument confirm, in any case. Without it the reply
                // gives the exact command to type, for example /subworld delete arena confirm.
                if (args.length < 3 || !"confirm".equalsIgnoreCase(args[2])) {
                    ChatUtil.send(sender, "&cЭто сотрёт все миры подмира. Подтверди: &f/subworld "
                            + "delete " + s.id + " confirm");
                    return;
                }
                // Deletion is refused while isWorking reports the subworld busy.
                if (SubworldManager.isWorking(s.id)) {
                    ChatUtil.send(sender, "&eПодмир сейчас готовится (установка мира или "
                            + "публикация) — удалить можно после окончания.");
                    return;
                }
                // delete returns a note, and a non-empty note is sent after the success message.
                String note = SubworldManager.delete(s);
                ChatUtil.send(sender, "&aПодмир &f" + s.id + " &aудалён.");
                if (!note.isEmpty()) {
                    ChatUtil.send(sender, note);
                }
                return;
            }
            default:
                // Any unknown subcommand ends here with the usage line.
                ChatUtil.send(sender, "&cИспользование: &f" + func_71518_a(sender));
        }
    }

    /** Хранилище ГЛИТЧ игрока: проверка содержимого и выдача предмета из руки. */
    private void glitch(ICommandSender sender, String[] args) throws CommandException {
        // args[1] selects the action and args[2] names the player. With fewer than three arguments
        // only usage is shown, so /subworld glitch give alone never reaches the hand check.
        if (args.length < 3) {
            ChatUtil.send(sender, "&cИспользование: &f/subworld glitch give <игрок> &7(предмет"
                    + " из руки) | &f/subworld glitch list <игрок>");
            return;
        }
        UUID uuid = PlayerUtil.uuidOf(args[2]);
        if (uuid == null) {
            ChatUtil.send(sender, "&cИгрок &f" + args[2] + " &cне найден.");
            return;
        }
        // Any action other than give, including list or a typo, falls through to the count below.
        if ("give".equalsIgnoreCase(args[1])) {
            EntityPlayerMP p = func_71521_c(sender);
            ItemStack held = p.func_184614_ca();
            if (held.func_190926_b()) {
                ChatUtil.send(sender, "&eВозьми предмет в руку.");
                return;
            }
            // The stack from func_77946_l is stored under the key player:<uuid> with the source
            // admin and a note naming the giving player; nothing here removes the held item.
            GlitchStorage.add("player:" + uuid, "admin", held.func_77946_l(),
                    "от " + p.func_70005_c_());
            ChatUtil.send(sender, "&aПредмет положен в хранилище ГЛИТЧ игрока &f" + args[2]);
            return;
        }
        // Sums GlitchStorage.count over every owner key that ownersOf returns for the player, so
        // items kept under several keys are added together.
        int total = 0;
        for (String owner : GlitchStorage.ownersOf(uuid)) {
            total += GlitchStorage.count(owner);
        }
        ChatUtil.send(sender, "&7В хранилище ГЛИТЧ игрока &f" + args[2] + "&7: &f"
                + total + " &7предметов.");
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args,
            @Nullable BlockPos targetPos) {
        // Non-admins get no suggestions, matching execution, where they never reach the
        // subcommands.
        if (!Perms.isAdmin(sender)) {
            return new ArrayList<>();
        }
        if (args.length == 1) {
            return func_71530_a(args, new String[] { "list", "info", "menu", "tp", "publish",
                    "enable", "disable", "unlock", "lock", "expand", "glitch", "uploads",
                    "delete" });
        }
        // This branch must come before the generic second-argument branch, or glitch would be
        // offered subworld ids instead of give and list.
        if (args.length == 2 && "glitch".equalsIgnoreCase(args[0])) {
            return func_71530_a(args, new String[] { "give", "list" });
        }
        // For the second word of any subcommand except uploads and list, subworld ids are
        // suggested.
        if (args.length == 2 && !"uploads".equalsIgnoreCase(args[0]) && !"list".equalsIgnoreCase(args[0])) {
            List<String> ids = new ArrayList<>();
            for (Subworld s : SubworldRegistry.all()) {
                ids.add(s.id);
            }
            return func_175762_a(args, ids);
        }
        // The third word gets online player names for any subcommand. unlock, lock, expand and
        // glitch take a player there.
        if (args.length == 3) {
            return func_71530_a(args, server.func_71213_z());
        }
        return new ArrayList<>();
    }
}
