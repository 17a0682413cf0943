/*
 * Handles the /world command, which sends players to game dimensions and subworlds and sells
 * access to them. execute first passes the arguments to WorldTeamCommands, then checks the config
 * switch, then handles the list, leave and buy words, then subworld entry by id, and last a
 * teleport to a named dimension after visibility, role, access and cooldown checks. buy looks up a
 * name as a subworld id first and then as a dimension whose settings sell access. list and tab
 * completion build their choices from WorldNames and SubworldRegistry. The only state is lastUse,
 * which the cooldown check reads.
 */
package com.drararia.command;

import com.drararia.config.EcoConfig;
import com.drararia.role.RoleManager;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldAccess;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldTeleport;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldAccess;
import com.drararia.world.WorldNames;
import com.drararia.world.WorldSettings;
import com.drararia.world.WorldTeleport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;

/**
 * /world — телепорт в игровые миры и подмиры, покупка доступа и список миров.
 * Измерения подмиров в общем списке не показываются: в подмир входят по его id.
 */
public class CommandWorld extends CommandBase {

    /**
     * Maps a target player's UUID to the System.currentTimeMillis() value of their last successful
     * plain-dimension teleport. Only the final branch of execute writes it, so subworld entries
     * and subworld-dimension teleports do not start a cooldown.
     */
    private final Map<UUID, Long> lastUse = new HashMap<>();

    @Override
    public String func_71517_b() { return "world"; }

    @Override
    public List<String> func_71514_a() { return Collections.singletonList("worlds"); }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/world [мир] | menu | help | add <ник> | invite <ник> [build] | leave";
    }

    public int func_82362_a() { return 0; }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        // Any sender that is not a player passes this gate, because the Perms checks below need an
        // EntityPlayerMP.
        if (!(sender instanceof EntityPlayerMP)) return true;
        // Базовое право drararia.world. Проверка доступа на каждый мир всё равно
        // идёт при выполнении — тут только гейт команды.
        return Perms.isAdmin(sender) || Perms.has((EntityPlayerMP) sender, "drararia.world");
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        // Подкоманды команды и гостей (add, invite, …).
        if (args.length > 0 && WorldTeamCommands.handle(server, sender, args)) return;
        // Команда может быть выключена в конфиге.
        if (!EcoConfig.worldsEnabled) {
            ChatUtil.send(sender, "&cКоманда /world выключена на сервере.");
            return;
        }
        // This is computed only after the team handler and the config switch, so team and guest
        // subcommands still run when worldsEnabled is off.
        boolean admin = Perms.isAdmin(sender);

        // The list, leave and buy words are checked before any id lookup, so a subworld or world
        // with one of these names cannot be reached by it. A bare "buy" with no second argument
        // falls through and is looked up as a name.
        if (args.length == 0 || "list".equalsIgnoreCase(args[0])) { list(sender, admin); return; }

        if ("leave".equalsIgnoreCase(args[0])) {
            SubworldTeleport.leave(func_71521_c(sender));
            return;
        }

        if ("buy".equalsIgnoreCase(args[0]) && args.length >= 2) {
            buy(func_71521_c(sender), args[1]);
            return;
        }

        // Сначала ищем подмир по id.
        Subworld sw = SubworldRegistry.get(args[0]);
        // A subworld id takes precedence over a dimension name. This branch skips the access check
        // and the cooldown below and leaves those decisions to SubworldTeleport.enter. here is
        // true when the target's current dimension (field_71093_bK) already belongs to sw.
        if (sw != null) {
            EntityPlayerMP target;
            boolean here;
            if (args.length >= 2) {
                if (!admin) { ChatUtil.send(sender, "&cОтправлять других игроков может только админ."); return; }
                target = PlayerUtil.online(args[1]);
                if (target == null) { ChatUtil.send(sender, "&cИгрок &f" + args[1] + " &cне в сети."); return; }
            } else {
                target = func_71521_c(sender);
            }
            here = SubworldRegistry.subworldOf(target.field_71093_bK) == sw;
            // The sender is told only when enter reports success and the target is another player.
            if (SubworldTeleport.enter(target, sw, here) && target != sender) {
                ChatUtil.send(sender, "&aИгрок &f" + target.func_70005_c_() + " &aотправлен в подмир &f" + sw.name);
            }
            return;
        }

        Integer d = WorldNames.resolve(args[0]);
        // resolve returns null for an unknown name. exists also rejects a number that resolves to
        // a dimension that is not present.
        if (d == null || !WorldNames.exists(d)) {
            ChatUtil.send(sender, "&cМир &f" + args[0] + " &cне найден. Список: &f/world");
            return;
        }
        // В измерение подмира игрок входит только по имени подмира; админа пускаем напрямую.
        boolean ourDim = SubworldRegistry.isOurs(d);
        // Admins may go straight into a subworld's dimension. They then reach the SubworldDim
        // branch further down.
        if (!admin && ourDim) {
            ChatUtil.send(sender, "&cЭто мир подмира — войди по его имени: &f/world " + WorldNames.displayName(d.intValue()));
            return;
        }
        // This is always false for senders that are not players, so only players can have
        // role-granted worlds.
        boolean roleWorld = (sender instanceof EntityPlayerMP)
                && RoleManager.worldAllowed(((EntityPlayerMP) sender).func_110124_au(), d);
        // Миры, закрытые для игроков, доступны только админу или по роли.
        if (!admin && !WorldNames.allowedForPlayers(d) && !roleWorld) {
            ChatUtil.send(sender, "&cВ мир &f" + WorldNames.nameOf(d.intValue())
                    + " &cможно попасть только обычным путём.");
            return;
        }
        // Проверка доступа к миру; если доступ продаётся — предлагаем купить.
        if (!admin && sender instanceof EntityPlayerMP && args.length < 2) {
            SubworldAccess.Result acc = WorldAccess.check((EntityPlayerMP) sender, d);
            if (!acc.ok) {
                ChatUtil.send(sender, acc.reason != null ? acc.reason : "&cНет доступа.");
                if (acc.canBuy) ChatUtil.send(sender, ChatUtil.link("&a[Купить доступ]",
                        "/world buy " + WorldNames.nameOf(d.intValue()), "Купить доступ в мир"));
                return;
            }
        }
        EntityPlayerMP target;
        if (args.length >= 2) {
            if (!admin) { ChatUtil.send(sender, "&cОтправлять других игроков может только админ."); return; }
            target = PlayerUtil.online(args[1]);
            if (target == null) { ChatUtil.send(sender, "&cИгрок &f" + args[1] + " &cне в сети."); return; }
        } else target = func_71521_c(sender);

        // Кулдаун только для не-админов.
        if (!admin && EcoConfig.worldCooldownSeconds > 0) {
            Long t = lastUse.get(target.func_110124_au());
            long wait = t == null ? 0
                    : t + EcoConfig.worldCooldownSeconds * 1000L
                            - System.currentTimeMillis();
            if (wait > 0) {
                ChatUtil.send(sender, "&eПодожди ещё &f" + ((wait + 999) / 1000) + " сек.");
                return;
            }
        }

        // Измерение подмира — телепорт через подмиры.
        SubworldDim sd = SubworldRegistry.dim(d);
        // When SubworldRegistry has a SubworldDim for d, the move goes through SubworldTeleport.
        // The call receives whether the target already stands in d, and lastUse is not updated.
        if (sd != null) {
            if (SubworldTeleport.teleportTo(target, sd,
                    target.field_71093_bK == d.intValue(), null)) {
                ChatUtil.actionBar(target, "&a➜ &f" + WorldNames.nameOf(d.intValue()));
                if (target != sender)
                    ChatUtil.send(sender, "&aИгрок &f" + target.func_70005_c_()
                            + " &aотправлен в &f" + WorldNames.nameOf(d.intValue()));
            }
            return;
        }

        // This flag is true when the target is already in d. It matches the list hover text that
        // promises a spawn teleport when the player is already in that world.
        boolean atSpawn = target.field_71093_bK == d.intValue();
        WorldTeleport.Target t = WorldTeleport.pickTarget(target, d, atSpawn);
        // A null result means no destination could be chosen. The message treats this as the world
        // not being loaded.
        if (t == null) {
            ChatUtil.send(sender, "&cМир &f" + WorldNames.nameOf(d.intValue()) + " &cне загрузился.");
            return;
        }
        // The old position is saved before moving, and only when the dimension changes. After the
        // teleport, the target's position would already be the new one.
        if (target.field_71093_bK != d.intValue()) WorldTeleport.rememberPosition(target);
        // A false result is reported as the move being vetoed elsewhere. Nothing is recorded and
        // no cooldown starts.
        if (!WorldTeleport.teleport(target, t)) {
            ChatUtil.send(sender, "&cПереход в этот мир запрещён другим модом.");
            return;
        }
        // The cooldown starts only here, after a successful teleport. Every earlier return leaves
        // lastUse unchanged.
        lastUse.put(target.func_110124_au(), System.currentTimeMillis());
        ChatUtil.actionBar(target, "&a➜ &f" + WorldNames.nameOf(d.intValue()));
        if (target != sender)
            ChatUtil.send(sender, "&aИгрок &f" + target.func_70005_c_()
                    + " &aотправлен в &f" + WorldNames.nameOf(d.intValue()));
    }

    /** Покупка доступа (/world buy <название>): по id подмира или по имени мира. */
    private void buy(EntityPlayerMP p, String target) {
        // A dimension name is tried only when no subworld has this id. The dimension path needs
        // settings with access "price". Any other dimension, or an unknown name, ends in the
        // "subworld not found" message.
        Subworld sw = SubworldRegistry.get(target);
        if (sw == null) {
            Integer d = WorldNames.resolve(target);
            WorldSettings.Settings wss =
                    d == null ? null : WorldSettings.peek(d.intValue());
            if (wss != null && "price".equals(wss.access)) {
                // Checking access first means a player who already has access is not charged
                // again.
                if (WorldAccess.check(p, d).ok) {
                    ChatUtil.send(p, "&eДоступ уже открыт: &f/world " + WorldNames.nameOf(d.intValue()));
                } else if (WorldAccess.buy(p, d)) {
                    ChatUtil.send(p, "&aДоступ в мир &f" + WorldNames.nameOf(d.intValue())
                            + " &aкуплен! Вход: &f/world " + WorldNames.nameOf(d.intValue()));
                } else {
                    ChatUtil.send(p, "&cНе хватает денег: нужно &6"
                            + Fmt.money(wss.price));
                }
                return;
            }
            ChatUtil.send(p, "&cПодмир &f" + target + " &cне найден."); return;
        }
        // A subworld is sold only when its access mode is "price". Otherwise the player gets a
        // refusal before any check or charge.
        if (!"price".equals(sw.access)) {
            ChatUtil.send(p, "&eДоступ в этот подмир не продаётся."); return;
        }
        if (SubworldAccess.check(p, sw).ok) {
            ChatUtil.send(p, "&eДоступ уже открыт: &f/world " + sw.id); return;
        }
        if (SubworldAccess.buy(p, sw)) {
            ChatUtil.send(p, "&aДоступ в «" + sw.name + "&a» куплен! Вход: &f/world " + sw.id);
        } else if (SubworldRegistry.loadFailed()) {
            ChatUtil.send(p, "&cПодмиры сейчас недоступны — сообщи админу.");
        } else {
            ChatUtil.send(p, "&cНе хватает денег: нужно &6" + Fmt.money(sw.price));
        }
    }

    /** /world — однострочный кликабельный ряд миров и подмиров. */
    private void list(ICommandSender sender, boolean admin) {
        // Integer.MIN_VALUE stands in for senders that are not players, so no dimension is
        // highlighted for them.
        int current = sender instanceof EntityPlayerMP ? ((EntityPlayerMP) sender).field_71093_bK : Integer.MIN_VALUE;
        // Все миры — в одно сообщение; клик (RUN_COMMAND) телепортирует, hover поясняет.
        ITextComponent one = new TextComponentString(ChatUtil.color("&6Миры: "));
        int items = 0;

        // Обычные миры; измерения подмиров пропускаем, текущий мир выделен.
        for (Integer d : WorldNames.allDims()) {
            // Subworld dimensions are left out here. Subworlds are listed by id in the second
            // loop.
            if (SubworldRegistry.isOurs(d)) continue;
            boolean canPlayers = WorldNames.allowedForPlayers(d)
                    || (sender instanceof EntityPlayerMP
                            && RoleManager.worldAllowed(((EntityPlayerMP) sender).func_110124_au(), d));
            // A world closed to players and not granted by role is still shown to admins, in grey
            // with an admin-only hover note.
            if (!admin && !canPlayers) continue;
            String nm = WorldNames.nameOf(d);
            // d is an Integer and current is an int, so the comparison unboxes and compares
            // numbers. Green marks the current world, white an open world, and grey an admin-only
            // world.
            String color = d == current ? "&a" : (canPlayers ? "&f" : "&7");
            String suffix = canPlayers ? "" : "\n&cтолько для админов";
            ITextComponent dp = new TextComponentString(ChatUtil.color(color + "[" + nm + "]") + " ");
            Style ds = new Style();
            ds.func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/world " + nm));
            ds.func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new TextComponentString(
                            ChatUtil.color("&fТелепорт в &e" + nm + "\n&7измерение " + d
                                    + suffix
                                    + (d == current ? "\n&aты здесь — телепорт на спавн мира" : "")))));
            dp.func_150255_a(ds);
            one.func_150257_a(dp);
            items++;
        }

        // Подмир, в котором сейчас находится игрок, — для выделения.
        String groupKey = sender instanceof EntityPlayerMP
                ? WorldNames.groupOf(((EntityPlayerMP) sender).field_71093_bK) : null;

        // Подмиры — в тот же ряд, по id; в hover тип и статус доступа.
        for (Subworld w : SubworldRegistry.all()) {
            // Enabled subworlds are aqua and disabled ones are grey. Disabled subworlds are listed
            // only for admins.
            if (!w.enabled && !admin) continue;             // выкл — только админу
            String st = sender instanceof EntityPlayerMP
                    ? SubworldAccess.status((EntityPlayerMP) sender, w) : "";
            String color = w.id.equals(groupKey) ? "&a" : (w.enabled ? "&b" : "&7");
            ITextComponent dp = new TextComponentString(ChatUtil.color(color + "[" + w.id + "]") + " ");
            Style dss = new Style();
            dss.func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/world " + w.id));
            dss.func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new TextComponentString(
                            ChatUtil.color("&fПодмир &e" + w.name + "\n&7" + w.typeTitle()
                                    + "\n&7доступ: " + st))));
            dp.func_150255_a(dss);
            one.func_150257_a(dp);
            items++;
        }
        // With nothing to show, the player gets a message instead of a bare header.
        if (items == 0) { ChatUtil.send(sender, "&eНет миров, куда можно телепортироваться."); return; }
        ChatUtil.send(sender, one);
        // Подсказка по использованию.
        ChatUtil.sendRaw(sender, "&7Нажми на мир или напиши &f/world <мир>&7; меню миров — кнопка-планета в инвентаре или &f/world menu&7; команда и гости — &f/world help");
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender,
                                      String[] args, @Nullable BlockPos targetPos) {
        boolean admin = Perms.isAdmin(sender);
        // The first-argument candidates are dimension names, subworld ids, leave and the team
        // subcommands, filtered against args by func_175762_a. Non-admins get only worlds open to
        // players; role-granted worlds are not offered.
        if (args.length == 1) {
            List<String> l = new ArrayList<>();
            // Миры для телепорта: без измерений подмиров, игрокам — только открытые.
            for (Integer d : WorldNames.allDims()) {
                if (SubworldRegistry.isOurs(d)) continue;    // подмиры — отдельно ниже
                if (!admin && !WorldNames.allowedForPlayers(d)) continue;
                l.addAll(WorldNames.namesFor(d.intValue()));
            }
            // Подмиры — по id. Выкл — только админу.
            for (Subworld w : SubworldRegistry.all()) {
                if (!w.enabled && !admin) continue;
                l.add(w.id);
            }
            l.add("leave");
            // Подкоманды команды и гостей.
            l.addAll(WorldTeamCommands.SUBCOMMANDS);
            return func_175762_a(args, l);
        }
        // Подсказки для подкоманд команды и гостей.
        List<String> team = WorldTeamCommands.complete(server, sender, args);
        if (team != null) return team;
        // For admins the second argument is the player to send, as in execute, so candidates come
        // from server.func_71213_z().
        if (args.length == 2 && admin)
            return func_71530_a(args, server.func_71213_z());
        return new ArrayList<>();
    }
}
