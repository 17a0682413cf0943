/*
 * A teleport command by map coordinates, registered as "xtp" with the alias "maptp". Only players
 * can use it: admins always, and other players when their role allows xaeroTp.
 */
package com.drararia.command;

import com.drararia.role.RoleManager;
import com.drararia.role.XaeroTp;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;

import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * {@code /xtp <x> <y|~> <z>} (алиас {@code /maptp}) — телепорт по координатам
 * через {@link XaeroTp}.
 */
public class CommandXtp extends CommandBase {

    @Override
    public String func_71517_b() {
        return "xtp";
    }

    @Override
    public List<String> func_71514_a() {
        return Arrays.asList("maptp");
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/xtp <x> <y|~> <z>";
    }

    @Override
    public int func_82362_a() {
        return 0; // любой игрок
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        // Console and command blocks are refused here, so the permission level of 0 never opens
        // the command to non-players.
        if (!(sender instanceof EntityPlayerMP)) return false;
        EntityPlayerMP player = (EntityPlayerMP) sender;
        // Админ может всегда, остальные — если роль разрешает xaeroTp.
        return Perms.isAdmin(player) || RoleManager.xaeroTp(player.func_110124_au());
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        // func_71521_c resolves the sender as a player and throws CommandException otherwise.
        EntityPlayerMP player = func_71521_c(sender);
        if (args.length < 3) {
            ChatUtil.send(sender, "&cИспользование: &f" + func_71518_a(sender));
            return;
        }
        // The coordinates are passed on as raw strings, so parsing and the "~" for y are left to
        // XaeroTp. Arguments after the third are ignored.
        XaeroTp.teleport(player, args[0], args[1], args[2]);
    }
}
