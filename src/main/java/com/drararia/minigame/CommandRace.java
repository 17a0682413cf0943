/*
 * Routes /race to the minigame. The first argument is lowercased and selects one of three
 * RaceManager actions: submitting a step, leaving, or going back to the arena. Any other argument,
 * or none, opens RaceScreen. IllegalStateException thrown by those calls is turned into a red chat
 * message for the player instead of propagating.
 */
package com.drararia.minigame;

import com.drararia.util.ChatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

/** Общий вход в мини-игру для всех: /race без аргументов открывает GUI. */
public class CommandRace extends CommandBase {

    @Override public String func_71517_b() { return "race"; }

    @Override public List<String> func_71514_a() {
        return Arrays.asList("гонка", "minigame");
    }

    @Override public String func_71518_a(ICommandSender sender) {
        return "/race [сдать|выйти|арена]";
    }

    @Override public int func_82362_a() { return 0; }

    @Override public boolean func_184882_a(MinecraftServer server, ICommandSender sender) { return true; }

    @Override public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        EntityPlayerMP player = func_71521_c(sender);
        // Lowercasing with the root locale keeps matching independent of the server locale. No
        // arguments gives an empty string, which lands in the default branch, as does any unknown
        // word.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        try {
            // Each subcommand accepts a Russian word and its English counterpart.
            switch (sub) {
                case "сдать": case "submit":
                    RaceManager.submit(player);
                    // Sent only when submit returns normally; if it throws, the catch below
                    // reports the error instead.
                    ChatUtil.send(player, "&aШаг сдан!");
                    break;
                case "выйти": case "leave":
                    RaceManager.leave(player);
                    break;
                case "арена": case "arena":
                    RaceManager.backToArena(player);
                    break;
                default:
                    RaceScreen.open(player);
            }
        } catch (IllegalStateException e) {
            // The exception message is shown to the player as is, so RaceManager's messages are
            // the user-facing text.
            ChatUtil.send(player, "&c" + e.getMessage());
        }
    }

    @Override public List<String> func_184883_a(MinecraftServer server, ICommandSender sender,
                                                String[] args, @Nullable BlockPos targetPos) {
        // Suggestions are made only for the first argument and list only the Russian words; the
        // English forms still work but are never suggested.
        return args.length == 1 ? func_71530_a(args,
                new String[] {"сдать", "выйти", "арена"}) : new ArrayList<>();
    }
}
