/*
 * Handles the team and guest subcommands of /world for local worlds. handle gets the raw
 * arguments, answers help, then resolves the sending player and sends each subcommand to
 * WorldCrews for team invites and membership, or to the guest helpers. The guest helpers edit the
 * guest list of the instance the player stands in and persist it through SubworldRegistry.save.
 * visit searches every registered instance for the caller's guest entry. complete supplies online
 * nicknames for the second argument of subcommands that take a player.
 */
package com.drararia.command;

import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldTeams;
import com.drararia.subworld.SubworldTeleport;
import com.drararia.subworld.WorldCrews;
import com.drararia.subworld.menu.SaveScreen;
import com.drararia.subworld.menu.WorldsScreen;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;

/**
 * Подкоманды {@code /world} для локальных миров: команда, приглашения, {@code guests}/{@code invite}, {@code help}.
 */
final class WorldTeamCommands {

    /** Имена подкоманд `/world` для локальных миров (вместе с help). */
    static final List<String> SUBCOMMANDS = Arrays.asList(
            "menu", "help", "team", "add", "accept", "deny", "kick",
            "leaveteam", "disband", "invite", "uninvite", "guests", "visit");

    /**
     * Only static members, so the class is never instantiated.
     */
    private WorldTeamCommands() {
    }

    /**
     * Returns false when the first word is not one of SUBCOMMANDS, leaving the caller to treat it
     * otherwise; true means the input was consumed, even if only an error or usage hint was sent.
     */
    static boolean handle(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        // Callers must pass at least one argument, because args[0] is read without a length check.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (!SUBCOMMANDS.contains(sub)) return false;
        // Help is answered before the sender is resolved to a player, since help only needs the
        // plain sender.
        if ("help".equals(sub)) { help(sender); return true; }

        EntityPlayerMP player = CommandBase.func_71521_c(sender);
        switch (sub) {
            case "menu" -> WorldsScreen.open(player);
            case "team" -> team(player);
            case "add" -> {
                // target has already sent the usage or not-found message when it returns null, so
                // the branch just stops.
                UUID target = target(player, args, "/world add <ник>");
                if (target == null) return true;
                report(player, WorldCrews.invite(player, target),
                        "&aПриглашение отправлено: &f" + PlayerUtil.nameOf(target)
                                + "&a. Когда он согласится, у вас будут общие локальные миры.");
            }
            // The leader name is optional; null is passed on when it is omitted, and WorldCrews
            // decides which pending invite it means.
            case "accept" -> report(player, WorldCrews.accept(player, args.length > 1 ? args[1] : null),
                    "&aТы в команде! Её локальные миры — меню миров → «Команда».");
            case "deny" -> report(player, WorldCrews.deny(player, args.length > 1 ? args[1] : null),
                    "&7Приглашение отклонено.");
            case "kick" -> {
                UUID target = target(player, args, "/world kick <ник>");
                if (target == null) return true;
                // Kicks from the same team key that team() lists, so a player removes members only
                // from the team they manage.
                report(player, WorldCrews.kick(player, WorldCrews.manageKey(player), target),
                        "&a" + PlayerUtil.nameOf(target) + " больше не в команде.");
            }
            case "leaveteam" -> report(player, WorldCrews.leave(player), "&aТы вышел из команды.");
            case "disband" -> report(player, WorldCrews.disband(player), "&aКоманда распущена.");
            case "invite" -> invite(player, args);
            case "uninvite" -> uninvite(player, args);
            case "guests" -> guests(player);
            case "visit" -> visit(player, args);
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * WorldCrews calls return an error text or null, and null selects the success message.
     */
    private static void report(EntityPlayerMP player, @Nullable String error, String ok) {
        ChatUtil.send(player, error == null ? ok : error);
    }

    /** Аргумент-ник → uuid; шлёт подсказку и null, если игрок не найден. */
    @Nullable
    private static UUID target(EntityPlayerMP player, String[] args, String usage) {
        // Without a nickname the usage string passed by the caller is shown.
        if (args.length < 2) {
            ChatUtil.send(player, "&cИспользование: &f" + usage);
            return null;
        }
        // Only players the server already knows resolve to an id, and the message below says so.
        UUID id = PlayerUtil.knownUuid(args[1]);
        if (id == null) {
            ChatUtil.send(player, "&cИгрок &f" + args[1] + " &cне найден (он должен хотя бы раз зайти на сервер).");
        }
        return id;
    }

    // ---------- справка ----------

    private static void help(ICommandSender sender) {
        ChatUtil.send(sender, "&6=== Миры, команда и гости ===");
        ChatUtil.sendRaw(sender, " &f/world &7— список миров, &f/world <мир> &7— перейти, &f/world menu &7— окно миров");
        ChatUtil.sendRaw(sender, " &f/world leave &7— выйти из подмира туда, откуда пришёл");
        ChatUtil.sendRaw(sender, "&eКоманда &7(общие локальные миры — играете вместе во всех мирах):");
        ChatUtil.sendRaw(sender, " &f/world add <ник> &7— позвать в свою команду (он должен согласиться)");
        ChatUtil.sendRaw(sender, " &f/world accept [ник] &7/ &f/world deny [ник] &7— принять или отклонить приглашение");
        ChatUtil.sendRaw(sender, " &f/world team &7— кто в команде, &f/world kick <ник> &7— убрать, &f/world leaveteam &7— выйти, &f/world disband &7— распустить");
        ChatUtil.sendRaw(sender, "&bГости &7(в ОДИН мир — посмотреть или помочь построить):");
        ChatUtil.sendRaw(sender, " &f/world invite <ник> [build] &7— позвать в мир, где стоишь (build — можно строить)");
        ChatUtil.sendRaw(sender, " &f/world uninvite <ник> &7— выгнать, &f/world guests &7— список гостей");
        ChatUtil.sendRaw(sender, " &f/world visit <ник> &7— войти в мир игрока, куда тебя позвали");
        ChatUtil.sendRaw(sender, "&7Всё то же самое — в окне: кнопка-планета в инвентаре → вкладка «Команда».");
    }

    // ---------- команда и приглашения ----------

    private static void team(EntityPlayerMP player) {
        // The manage key picks the team shown; keys with the "team:" prefix are labelled as FTB
        // teams below.
        String key = WorldCrews.manageKey(player);
        List<UUID> members = SubworldTeams.members(key);
        ChatUtil.send(player, "&6Твоя команда: &f" + SubworldTeams.ownerName(key)
                + (key.startsWith("team:" ) ? " &7(команда FTB)" : ""));
        StringBuilder sb = new StringBuilder();
        for (UUID m : members) {
            if (sb.length() > 0) sb.append("&7, ");
            // Online members are coloured green and offline ones grey, separated by grey commas:
            // online A and offline B give "&aA&7, &7B". With no members only the label is sent.
            sb.append(PlayerUtil.online(m) != null ? "&a" : "&7").append(PlayerUtil.nameOf(m));
        }
        ChatUtil.sendRaw(player, " &7Участники: " + sb);

        // входящие приглашения — с готовыми кнопками, чтобы можно было ответить одним кликом
        List<WorldCrews.Invite> invites = WorldCrews.invitesFor(player.func_110124_au());
        // Each pending invite gets its own line with two clickable links that run the accept or
        // deny command with that leader's name.
        for (WorldCrews.Invite inv : invites) {
            ITextComponent line = ChatUtil.component(" &bПриглашение от &f" + inv.leaderName + " ");
            line.func_150257_a(ChatUtil.link("&a[Принять]", "/world accept " + inv.leaderName, "&aВступить"));
            line.func_150257_a(ChatUtil.component(" "));
            line.func_150257_a(ChatUtil.link("&c[Отказаться]", "/world deny " + inv.leaderName, "&cОтказаться"));
            ChatUtil.send(player, line);
        }
        ChatUtil.sendRaw(player, " &7Добавить: &f/world add <ник>&7, все команды: &f/world help");
    }

    // ---------- гости (один мир) ----------

    /** Свой локальный мир под ногами — где работают invite/uninvite/guests; null — шлёт сам. */
    @Nullable
    private static SubworldDim ownWorldHere(EntityPlayerMP player) {
        // Looks up the registered world by the player's current dimension number, the same value
        // uninvite compares with dim.dim.
        SubworldDim dim = SubworldRegistry.dim(player.field_71093_bK);
        // Only instance worlds take guests.
        if (dim == null || !dim.isInstance()) {
            ChatUtil.send(player, "&eВстань в свой локальный мир (или позови гостя в окне: меню миров → «Команда» → ⚙ у мира).");
            return null;
        }
        // Admins pass without membership; other players must belong to the owner's team.
        if (!Perms.isAdmin(player) && !SubworldTeams.isMember(player.func_110124_au(), dim.owner)) {
            ChatUtil.send(player, "&cЭто не твой мир — звать гостей могут только участники его команды.");
            return null;
        }
        return dim;
    }

    /**
     * The usage check comes before ownWorldHere, so a missing nickname is reported before the
     * player's location is checked.
     */
    private static void invite(EntityPlayerMP player, String[] args) {
        if (args.length < 2) {
            ChatUtil.send(player, "&cИспользование: &f/world invite <ник> [build] &7— позвать гостем в мир, где стоишь");
            return;
        }
        SubworldDim dim = ownWorldHere(player);
        if (dim == null) return;
        // Build rights only when the third word is "build" or "строить" in any case; any other
        // word, or none, means view only.
        boolean build = args.length > 2
                && ("build".equalsIgnoreCase(args[2]) || "строить".equalsIgnoreCase(args[2]));
        // SaveScreen.invite returns an error text or null on success. The success text shows the
        // exact visit command with the inviter's name.
        String err = SaveScreen.invite(player, dim, args[1], build);
        ChatUtil.send(player, err != null ? err
                : "&aГость приглашён: &f" + args[1] + (build ? " &7(может строить)" : " &7(только смотреть)")
                        + "&a. Он войдёт так: &f/world visit " + player.func_70005_c_());
    }

    private static void uninvite(EntityPlayerMP player, String[] args) {
        if (args.length < 2) {
            ChatUtil.send(player, "&cИспользование: &f/world uninvite <ник>");
            return;
        }
        SubworldDim dim = ownWorldHere(player);
        if (dim == null) return;
        // Loops over a copy so removing from dim.guests inside the loop is allowed; only the first
        // case-insensitive name match is removed before returning.
        for (SubworldDim.Guest g : new ArrayList<>(dim.guests)) {
            if (g.name.equalsIgnoreCase(args[1])) {
                dim.guests.remove(g);
                // Saves right after the removal so the shorter guest list is persisted.
                SubworldRegistry.save();
                UUID id = PlayerUtil.knownUuid(g.name);
                EntityPlayerMP guest = id == null ? null : PlayerUtil.online(id);
                // Moves the guest out only when they are online, still in this dimension, and
                // neither a team member nor an admin, because those two keep access without a
                // guest entry.
                if (guest != null && guest.field_71093_bK == dim.dim
                        && !SubworldTeams.isMember(guest.func_110124_au(), dim.owner) && !Perms.isAdmin(guest)) {
                    SubworldTeleport.evict(guest, "&eТебя больше не ждут в этом мире.");
                }
                ChatUtil.send(player, "&a" + g.name + " больше не гость этого мира.");
                return;
            }
        }
        // Reached only when no guest name matched.
        ChatUtil.send(player, "&e" + args[1] + " не гость этого мира. Список: &f/world guests");
    }

    private static void guests(EntityPlayerMP player) {
        SubworldDim dim = ownWorldHere(player);
        if (dim == null) return;
        // An empty list gets an invite hint in place of a header with no lines.
        if (dim.guests.isEmpty()) {
            ChatUtil.send(player, "&7В мире «" + dim.saveName + "» гостей нет. Позвать: &f/world invite <ник> [build]");
            return;
        }
        ChatUtil.send(player, "&6Гости мира «" + dim.saveName + "»:");
        for (SubworldDim.Guest g : dim.guests) {
            ChatUtil.sendRaw(player, " &b" + g.name + " &7— "
                    + (g.build ? "может строить" : "только смотрит"));
        }
    }

    /** {@code /world visit [ник]} — войти в мир игрока, куда тебя позвали в гости. */
    private static void visit(EntityPlayerMP player, String[] args) {
        // Guest entries are looked up by the string form of the player's uuid.
        String uuid = player.func_110124_au().toString();
        List<SubworldDim> found = new ArrayList<>();
        // An unknown nickname gives null here, and the filter below then drops every world, so the
        // reply is that this player did not invite you.
        UUID host = args.length > 1 ? PlayerUtil.knownUuid(args[1]) : null;
        for (SubworldDim dim : SubworldRegistry.dims()) {
            // Only instances where the caller has a guest entry are candidates.
            if (!dim.isInstance() || dim.guest(uuid) == null) continue;
            // A given nickname that is not known (host null) matches no world.
            if (args.length > 1 && (host == null || !SubworldTeams.isMember(host, dim.owner))) continue;
            found.add(dim);
        }
        if (found.isEmpty()) {
            ChatUtil.send(player, args.length > 1
                    ? "&eИгрок &f" + args[1] + " &eне звал тебя в гости."
                    : "&eТебя никто не звал в гости.");
            return;
        }
        // host is null here only when no nickname was given, so several matches without a name are
        // sent back for the player to choose.
        if (found.size() > 1 && host == null) {
            ChatUtil.send(player, "&eТебя позвали в несколько миров — выбери в меню миров → «Команда» → «Тебя позвали в гости», или напиши &f/world visit <ник>");
            return;
        }
        // из нескольких подходящих миров берём тот, что использовался последним
        found.sort((a, b) -> Long.compare(b.lastUsed, a.lastUsed));
        SubworldDim dim = found.get(0);
        Subworld sw = SubworldRegistry.get(dim.subworld);
        // The teleport happens only when the world's subworld is still registered; otherwise
        // nothing is sent.
        if (sw != null) SubworldTeleport.visit(player, dim);
    }

    // ---------- автодополнение ----------

    @Nullable
    static List<String> complete(MinecraftServer server, ICommandSender sender, String[] args) {
        // Suggestions exist only for the second word; null means this class offers none.
        if (args.length != 2) return null;
        String sub = args[0].toLowerCase(Locale.ROOT);
        if ("add".equals(sub) || "kick".equals(sub) || "invite".equals(sub)
                || "uninvite".equals(sub) || "visit".equals(sub) || "accept".equals(sub) || "deny".equals(sub)) {
            // Filters the online player names by the prefix typed in the last argument.
            return CommandBase.func_71530_a(args, server.func_71213_z()); // ники онлайн
        }
        return null;
    }
}
