/*
 * Handles /trade for the sender resolved by func_71521_c. After the drararia.trade permission
 * check, accept, deny or decline, and cancel are passed to TradeManager. Any other first word is
 * taken as the name of an online player, who is sent a trade request. Tab completion offers the
 * three keywords plus online player names, for the first word only.
 */
package com.drararia.command;

import com.drararia.trade.TradeManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

/** Прямая торговля игроков: /trade &lt;nick&gt; | accept | deny | cancel. */
public class CommandTrade extends CommandBase {

    @Override
    public String func_71517_b() {
        return "trade";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/trade <ник> | /trade accept [ник] | /trade deny | /trade cancel";
    }

    public int func_82362_a() {
        return 0;
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        return true;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        EntityPlayerMP player = func_71521_c(sender);
        if (!Perms.has(player, "drararia.trade")) {
            ChatUtil.send(sender, "&cНет права на торговлю.");
            return;
        }
        if (args.length == 0) {
            ChatUtil.send(sender, "&cИспользование: &f" + func_71518_a(sender));
            return;
        }
        // Keywords are matched before names, so a player whose name lower-cases to accept, deny,
        // decline or cancel cannot be targeted with /trade.
        String sub = args[0].toLowerCase();
        if ("accept".equals(sub)) {
            // The optional second argument is passed to accept as a name, or null when it is
            // absent.
            TradeManager.accept(player, args.length > 1 ? args[1] : null);
            return;
        }
        if ("deny".equals(sub) || "decline".equals(sub)) {
            TradeManager.deny(player);
            return;
        }
        if ("cancel".equals(sub)) {
            // cancel calls abortFor with the id from func_110124_au and a fixed reason text.
            TradeManager.abortFor(player.func_110124_au(), "отменено командой");
            return;
        }
        // If the named player is not online, an error is sent and no request is made.
        EntityPlayerMP target = PlayerUtil.online(args[0]);
        if (target == null) {
            ChatUtil.send(sender, "&cИгрок &f" + args[0] + " &cне в сети.");
            return;
        }
        TradeManager.sendRequest(player, target);
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args,
            @Nullable BlockPos targetPos) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            options.add("accept");
            options.add("deny");
            options.add("cancel");
            for (String name : server.func_71213_z()) {
                options.add(name);
            }
            return func_175762_a(args, options);
        }
        return new ArrayList<>();
    }
}
