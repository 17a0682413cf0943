/*
 * Handles the /claim command and its aliases for players. With no arguments it opens ClaimScreen;
 * otherwise it claims, releases or describes the chunk the player is standing in. The work is
 * passed to ClaimManager, where a null return means success and a non-null string is sent to chat
 * as the error message.
 */
package com.drararia.claim;

import com.drararia.util.ChatUtil;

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

public class CommandClaim extends CommandBase {

    @Override public String func_71517_b() { return "claim"; }
    @Override public List<String> func_71514_a() { return Arrays.asList("приват", "claims"); }
    @Override public String func_71518_a(ICommandSender sender) { return "/claim [here|remove|info]"; }
    @Override public int func_82362_a() { return 0; }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        // This check returns true only for EntityPlayerMP senders, so console and other senders do
        // not pass.
        return sender instanceof EntityPlayerMP;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        EntityPlayerMP player = func_71521_c(sender);
        // Chunk indices use the same floor-then-shift rule as the map screen and are computed
        // before any branch. For example, x = 31.7 floors to 31, and 31 >> 4 = 1.
        int cx = (int) Math.floor(player.field_70165_t) >> 4, cz = (int) Math.floor(player.field_70161_v) >> 4;
        if (args.length == 0) {
            ClaimScreen.open(player);
            return;
        }
        // The argument is lowercased with Locale.ROOT so HERE and Here match whatever the server
        // locale is. Only the first argument is read; any extra ones are ignored.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "here": {
                String err = ClaimManager.claim(player, player.field_71093_bK, cx, cz);
                ChatUtil.send(player, err == null ? "&aЧанк " + cx + ", " + cz + " теперь твой." : err);
                break;
            }
            case "remove": {
                String err = ClaimManager.unclaim(player, player.field_71093_bK, cx, cz);
                ChatUtil.send(player, err == null ? "&aЧанк освобождён." : err);
                break;
            }
            // Every other word, including info and unknown ones, ends up in this ownership report.
            default: {
                ClaimManager.Claim c = ClaimManager.at(player.field_71093_bK, cx, cz);
                ChatUtil.send(player, c == null
                        ? "&7Чанк " + cx + ", " + cz + " свободен."
                        : "&eЧанк " + cx + ", " + cz + ": &f" + c.ownerName
                        + " &7(доверенные: " + ClaimManager.describeTrusted(c.owner) + ")");
            }
        }
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos pos) {
        // Suggestions are offered only while the first argument is being typed; later positions
        // get an empty list.
        return args.length == 1 ? func_71530_a(args, "here", "remove", "info")
                : Collections.emptyList();
    }
}
