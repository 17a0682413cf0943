/*
 * Implements the rank chat command, which prints a player's playtime, role titles, next rank and
 * salary. The target is the sender, unless an admin passes a name, which is then resolved to a
 * UUID. Playtime, next rank and salary come from the rank and salary helpers in this package. Role
 * titles come from the role manager. The salary line is left out entirely when the player has no
 * salary and no salaries are configured.
 */
package com.drararia.extra;

import com.drararia.role.Role;
import com.drararia.role.RoleManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

/**
 * /rank [ник] — время в игре, роли, следующее звание и зарплата.
 * Без аргумента — о себе; ник другого игрока учитывается только у админов.
 */
public class CommandRank extends CommandBase {

    @Override
    public String func_71517_b() {
        return "rank";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/rank [ник] — время в игре, звания и зарплата";
    }

    @Override
    public int func_82362_a() {
        // Permission level 0 together with the always-true check below lets any sender run the
        // command.
        return 0;
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        return true;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        UUID uuid;
        String name;
        // For a non-admin, a name argument is ignored and the command reports on the sender
        // instead.
        if (args.length > 0 && Perms.isAdmin(sender)) {
            uuid = PlayerUtil.uuidOf(args[0]);
            name = args[0];
            if (uuid == null) {
                ChatUtil.send(sender, "&cИгрок &f" + args[0] + " &cне найден.");
                return;
            }
        } else {
            // The sender is resolved as a player, so with no usable name argument the command only
            // works for players.
            EntityPlayerMP self = func_71521_c(sender);
            uuid = self.func_110124_au();
            name = self.func_70005_c_();
        }
        ChatUtil.sendRaw(sender, "&6=== " + name + " ===");
        ChatUtil.sendRaw(sender, "&7Время в игре: &f" + Fmt.duration(Ranks.playtime(uuid)));

        List<String> roles = new ArrayList<>();
        for (Role r : RoleManager.rolesOf(uuid)) {
            roles.add(r.title());
        }
        // An empty role list prints a grey "none" instead of an empty join.
        ChatUtil.sendRaw(sender, "&7Роли: " + (roles.isEmpty() ? "&8нет" : String.join("&7, ", roles)));

        String next = Ranks.describeNext(uuid);
        ChatUtil.sendRaw(sender, "&7Следующее звание: " + (next == null ? "&8нет" : next));

        // From its use here, index 0 is the amount and index 1 is the interval in minutes.
        long[] sal = Salary.best(uuid);
        if (sal != null) {
            // A negative result hides the "next payment in" part of the line.
            long left = Salary.untilNext(uuid);
            ChatUtil.sendRaw(sender, "&7Зарплата: &e" + Fmt.money(sal[0])
                    + " &7каждые &f" + sal[1] + " мин &7в сети"
                    + (left >= 0 ? " &8(следующая через " + Fmt.duration(left) + ")" : ""));
        } else {
            // With no salary for this player, a hint listing the paying roles appears only when
            // any salaries are configured.
            if (!ExtraConfig.SALARIES.isEmpty()) {
                ChatUtil.sendRaw(sender, "&7Зарплата: &8нет (платят ролям: "
                        + String.join(", ", ExtraConfig.SALARIES.keySet()) + ")");
            }
        }
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender,
                                      String[] args, @Nullable BlockPos targetPos) {
        // Online names are offered only for the first argument, and only to admins, matching who
        // may look up others.
        return args.length == 1 && Perms.isAdmin(sender)
                ? func_71530_a(args, server.func_71213_z()) : new ArrayList<>();
    }
}
