/*
 * Handles the warp chat command for players. With no arguments it opens the warp menu. A first
 * argument of set/setserver, del/delete or list picks that action, and any other word is treated
 * as a warp name to travel to. Storage, access rules, prices and teleporting all go through
 * WarpManager, and its error strings are sent to chat as they are. Tab completion offers the
 * subcommands plus the names the player may see.
 */
package com.drararia.warp;

import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

/** /warp [имя] | /warp | /warp set <имя> | /warp del <имя> | /warp list */
public class CommandWarp extends CommandBase {

    @Override
    public String func_71517_b() {
        return "warp";
    }

    @Override
    public List<String> func_71514_a() {
        return Arrays.asList("warps", "варп");
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/warp [имя] | /warp set <имя> | /warp del <имя> | /warp list";
    }

    @Override
    public int func_82362_a() {
        return 0;
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        // Only server player senders pass this check, so the rest of the command can work with a
        // player.
        return sender instanceof EntityPlayerMP;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        EntityPlayerMP p = func_71521_c(sender);
        if (args.length == 0) {
            WarpScreen.open(p);
            return;
        }

        // Subcommands match in any case, and Locale.ROOT avoids locale-specific lowercasing. The
        // default branch still passes the raw args[0], which WarpManager.key lowercases on its
        // own.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "set":
            case "setserver": {
                if (args.length < 2) {
                    ChatUtil.send(p, "&c/warp " + sub + " <имя>");
                    return;
                }
                // setserver only sets the flag. WarpManager.create refuses it for non-admins, so
                // this branch needs no permission check of its own. A null result means the warp
                // was placed.
                String err = WarpManager.create(p, args[1], "setserver".equals(sub));
                ChatUtil.send(p, err == null ? "&aВарп «" + args[1] + "» поставлен." : err);
                return;
            }
            case "del":
            case "delete": {
                if (args.length < 2) {
                    ChatUtil.send(p, "&c/warp del <имя>");
                    return;
                }
                Warp w = WarpManager.get(args[1]);
                // A missing warp and a warp the player may not edit get the same reply, so the
                // reply does not show whether someone else's warp of that name exists.
                if (w == null || !WarpManager.canEdit(p, w)) {
                    ChatUtil.send(p, "&cНет такого твоего варпа.");
                    return;
                }
                // Removes by the stored key name rather than args[1], which may differ in case or
                // spacing.
                WarpManager.remove(w.name);
                ChatUtil.send(p, "&aВарп удалён.");
                return;
            }
            case "list": {
                StringBuilder sb = new StringBuilder();
                for (Warp w : WarpManager.visibleTo(p)) {
                    // Each name gets a trailing ", ". For warps a and b the builder holds "a, b,
                    // ", and the substring below cuts the last two characters to give "a, b".
                    sb.append(w.name).append(", ");
                }
                ChatUtil.send(p, sb.length() == 0 ? "&7Варпов нет."
                        : "&eВарпы: &f" + sb.substring(0, sb.length() - 2));
                return;
            }
            default: {
                Warp w = WarpManager.get(args[0]);
                // A private warp the player may not see is answered like a missing one.
                if (w == null || !WarpManager.visible(p, w)) {
                    ChatUtil.send(p, "&cВарпа «" + args[0] + "» нет. &7/warp — меню");
                    return;
                }
                // go repeats the access check and also applies the cooldown, the price and the
                // standstill delay.
                WarpManager.go(p, w);
            }
        }
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args,
                                      @Nullable BlockPos pos) {
        // Completion is offered only for the first argument and only to players.
        if (args.length != 1 || !(sender instanceof EntityPlayerMP)) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>(Arrays.asList("set", "del", "list"));
        // setserver is listed only for admins, matching the check in WarpManager.create.
        if (Perms.isAdmin(sender)) {
            names.add("setserver");
        }
        for (Warp w : WarpManager.visibleTo((EntityPlayerMP) sender)) {
            names.add(w.name);
        }
        return func_175762_a(args, names);
    }
}
