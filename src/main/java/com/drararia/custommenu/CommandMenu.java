/*
 * Handles the menu command and its alias. With no arguments it opens MenuEditor for admins and
 * throws a usage error for everyone else, and with an id it asks MenuManager to open that menu.
 * Permission level 0 and an always-true permission check let any sender run it, so the Perms
 * checks inside the handler are the only gate.
 */
package com.drararia.custommenu;

import com.drararia.util.Perms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

/** /menu — конструктор меню (для админа); с id — открыть меню, админ может открыть его другому игроку. */
public class CommandMenu extends CommandBase {

    @Override
    public String func_71517_b() {
        return "menu";
    }

    @Override
    public List<String> func_71514_a() {
        return Arrays.asList("меню");
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/menu <id> [ник]";
    }

    @Override
    public int func_82362_a() {
        return 0;
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        return true;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        if (args.length == 0) {
            EntityPlayerMP p = func_71521_c(sender);
            if (Perms.isAdmin(p)) {
                new MenuEditor(p, null).open();
            } else {
                throw new CommandException("/menu <id>");
            }
            return;
        }
        // Only an admin's second argument is resolved through func_184888_a as the target. For
        // anyone else extra arguments are ignored and the menu opens for the sender.
        EntityPlayerMP target = args.length > 1 && Perms.isAdmin(sender)
                ? func_184888_a(server, sender, args[1]) : func_71521_c(sender);
        MenuManager.open(target, args[0]);
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args,
                                      @Nullable BlockPos pos) {
        // Only the first argument completes, against menu ids read fresh from MenuManager on each
        // call.
        if (args.length == 1) {
            List<String> ids = new ArrayList<String>();
            for (CustomMenu m : MenuManager.all()) ids.add(m.id);
            return func_175762_a(args, ids);
        }
        return super.func_184883_a(server, sender, args, pos);
    }
}
