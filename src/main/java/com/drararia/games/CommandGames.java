/*
 * Handles the /games command, also reachable as игры or minigames, for player senders only. An
 * argument of leave or выйти takes the player out of their current session through GameManager,
 * and any other input opens the games screen. Tab completion offers leave as the first argument
 * only.
 */
package com.drararia.games;

import com.drararia.util.ChatUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public class CommandGames extends CommandBase {

    @Override
    public String func_71517_b() {
        return "games";
    }

    @Override
    public List<String> func_71514_a() {
        return Arrays.asList("игры", "minigames");
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/games [leave]";
    }

    @Override
    public int func_82362_a() {
        // Level 0 lets anyone use the command. func_184882_a below limits it to players.
        return 0;
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        return sender instanceof EntityPlayerMP;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        EntityPlayerMP p = func_71521_c(sender);
        // The Russian keyword is accepted here but is not offered by tab completion below.
        if (args.length > 0 && ("leave".equalsIgnoreCase(args[0]) || "выйти".equalsIgnoreCase(args[0]))) {
            // Checking the session first gives a player outside any game a message instead of a
            // leave call.
            if (GameManager.sessionOf(p.func_110124_au()) == null) {
                ChatUtil.send(p, "&7Ты не в игре.");
                return;
            }
            GameManager.leave(p);
            ChatUtil.send(p, "&eТы вышел из игры.");
            return;
        }
        // No argument, or any unknown one, opens the menu.
        GamesScreen.open(p);
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args,
            @Nullable BlockPos pos) {
        // Only the first argument is completed; later positions get an empty list.
        return args.length == 1 ? func_71530_a(args, new String[] {"leave"}) : Collections.emptyList();
    }
}
