/*
 * Opens the stash screen: with no arguments for the sender's own stash, and for admins for the
 * stash of the player named by the first argument, looked up by UUID. An admin can also clear that
 * stash. A non-player sender cannot open a screen, so it gets the item count instead. Both the own
 * and the foreign view use the same StashScreen, given the UUID and the name to show.
 */
package com.drararia.command;

import com.drararia.restrict.RestrictionService;
import com.drararia.restrict.Stash;
import com.drararia.restrict.StashScreen;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.Collections;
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
 * Буфер игрока. Без ника — свой:
 * <ul>
 *   <li>{@code /stash} — открыть свой буфер.</li>
 * </ul>
 * Админская ветка {@code /stash <игрок>} смотрит в чужой буфер (по UUID).
 * {@code clear} — очистить чужой буфер.
 */
public class CommandStash extends CommandBase {

    /** Дополнительное имя команды. */
    @Override public List<String> func_71514_a() {
        // Lets the command also be typed as buffer.
        return Collections.singletonList("buffer");
    }

    @Override public String func_71517_b() { return "stash"; }
    @Override public String func_71518_a(ICommandSender sender) { return "/stash | /stash <игрок> [clear]"; }
    @Override public int func_82362_a() { return 0; }
    @Override public boolean func_184882_a(MinecraftServer server, ICommandSender sender) { return true; }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        if (args.length == 0) {
            EntityPlayerMP player = func_71521_c(sender);
            // A player who is not alive gets no reply at all.
            if (!RestrictionService.isAlive(player)) return; // мёртвым игрокам буфер не открываем
            new StashScreen(player, player.func_110124_au(), player.func_70005_c_()).open();
            return;
        }

        // Any argument switches to the admin branch, so a non-admin who types his own name is
        // refused as well.
        if (!Perms.isAdmin(sender)) {
            ChatUtil.send(sender, "&cЧужой буфер может смотреть только админ.");
            return;
        }

        // A null UUID means the name did not resolve; the message echoes the name as typed.
        UUID target = PlayerUtil.uuidOf(args[0]);
        if (target == null) {
            ChatUtil.send(sender, "&cИгрок &f" + args[0] + " &cне найден.");
            return;
        }

        if (args.length >= 2 && "clear".equalsIgnoreCase(args[1])) {
            // The count is read before clearing so the message can report how many items were
            // removed.
            int count = Stash.count(target);
            Stash.clear(target);
            ChatUtil.send(sender, "&aБуфер игрока &f" + args[0] + " &aочищен (" + count + " шт).");
            return;
        }

        // Чужой буфер — в тот же Stash-экран, но с UUID и именем цели.
        if (sender instanceof EntityPlayerMP) {
            // The screen title uses the name as typed, not a looked-up name.
            new StashScreen((EntityPlayerMP) sender, target, args[0]).open();
        } else {
            ChatUtil.send(sender, "&7В буфере игрока &f" + args[0] + "&7: &f" + Stash.count(target) + " шт");
        }
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args,
                                      @Nullable BlockPos targetPos) {
        // Non-admins get no suggestions, matching the admin check in the command itself.
        if (!Perms.isAdmin(sender)) return new ArrayList<>();
        if (args.length == 1) return func_71530_a(args, server.func_71213_z());
        // Clear is offered only for the second argument; a third argument gets no suggestions.
        if (args.length == 2) return func_71530_a(args, new String[]{"clear"});
        return new ArrayList<>();
    }
}
