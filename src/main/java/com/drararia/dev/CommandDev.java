/*
 * Runs the /dev command for admins. The "event" subcommand passes a named event, an optional
 * argument and a target player to DevEvents.fire. "on" or "off" sets developer mode through
 * DevManager, and anything else opens DevScreen for the sender.
 */
package com.drararia.dev;

import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/** /dev — меню разработчика, режим on/off и принудительные события. */
public class CommandDev extends CommandBase {

    @Override
    public String func_71517_b() {
        return "dev";
    }

    @Override
    public List<String> func_71514_a() {
        return Arrays.asList("разработчик", "ecodev");
    }

    @Override
    public String func_71518_a(final ICommandSender sender) {
        return "/dev | /dev on|off | /dev event <имя> [ник]";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public boolean func_184882_a(final MinecraftServer server, final ICommandSender sender) {
        // Access is decided by Perms.isAdmin for the sender.
        return Perms.isAdmin(sender);
    }

    @Override
    public void func_184881_a(final MinecraftServer server, final ICommandSender sender, final String[] args) throws CommandException {
        // With no arguments, sub is empty, which falls through to opening the menu.
        final String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        // /dev event <имя[:аргумент]> [ник] — принудительно вызвать событие
        if (sub.equals("event") && args.length > 1) {
            // The target is the player named by the third argument, else the sender when it is a
            // player, else null, as when run from the console without a nick.
            final EntityPlayerMP target = args.length > 2 ? func_184888_a(server, sender, args[2])
                    : (sender instanceof EntityPlayerMP ? (EntityPlayerMP) sender : null);
            // A limit of 2 splits at the first colon only: "give:a:b" gives the name "give" and
            // the argument "a:b"; with no colon the argument is null.
            final String[] ev = args[1].split(":", 2);
            DevEvents.fire(ev[0], target, ev.length > 1 ? ev[1] : null);
            ChatUtil.send(sender, "&aСобытие отправлено.");
            return;
        }
        // The on/off and menu paths need a player sender; "event" with no name also ends up here
        // and opens the menu.
        final EntityPlayerMP p = func_71521_c(sender);
        if (sub.equals("on") || sub.equals("off")) {
            DevManager.setDev(p, sub.equals("on"));
            ChatUtil.send(p, sub.equals("on") ? "&aРежим разработчика включён." : "&7Режим разработчика выключен.");
            return;
        }
        DevScreen.open(p);
    }
}
