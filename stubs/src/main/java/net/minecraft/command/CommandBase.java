// Stand-in for Minecraft 1.12.2's CommandBase: only what the mod calls.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public abstract class CommandBase implements ICommand {

    /** Op level needed; 4 unless a command says otherwise. */
    public int func_82362_a() {
        return 4;
    }

    @Override
    public List<String> func_71514_a() {
        return Collections.emptyList();
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        return sender.func_70003_b(func_82362_a(), func_71517_b());
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos targetPos) {
        return Collections.emptyList();
    }

    @Override
    public boolean func_82358_a(String[] args, int index) {
        return false;
    }

    @Override
    public int compareTo(ICommand o) {
        return func_71517_b().compareTo(o.func_71517_b());
    }

    // ---- number parsing

    /** Parses an int within [min, max]. */
    public static int func_175764_a(String s, int min, int max) throws NumberInvalidException {
        int v;
        try {
            v = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new NumberInvalidException("commands.generic.num.invalid", s);
        }
        if (v < min) throw new NumberInvalidException("commands.generic.num.tooSmall", v, min);
        if (v > max) throw new NumberInvalidException("commands.generic.num.tooBig", v, max);
        return v;
    }

    // ---- players

    /** The sender as a player, or a PlayerNotFoundException. */
    public static EntityPlayerMP func_71521_c(ICommandSender sender) throws PlayerNotFoundException {
        if (sender instanceof EntityPlayerMP) return (EntityPlayerMP) sender;
        throw new PlayerNotFoundException("commands.generic.player.unspecified");
    }

    /** An online player by name (case-insensitive), or a PlayerNotFoundException. */
    public static EntityPlayerMP func_184888_a(MinecraftServer server, ICommandSender sender, String name) throws CommandException {
        // Only an exact name or a UUID is looked up here; the game's version also resolves target
        // selectors such as @p.
        EntityPlayerMP p = server == null ? null : server.func_184103_al().func_152612_a(name);
        if (p == null) {
            try {
                p = server == null ? null : server.func_184103_al().func_177451_a(java.util.UUID.fromString(name));
            } catch (IllegalArgumentException ignored) {
                p = null;
            }
        }
        if (p == null) throw new PlayerNotFoundException("commands.generic.player.notFound", name);
        return p;
    }

    // ---- text

    /** Joins args from index start with spaces. */
    public static String func_180529_a(String[] args, int start) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (i > start) sb.append(' ');
            sb.append(args[i]);
        }
        return sb.toString();
    }

    /** Candidates that start with the last argument. */
    public static List<String> func_71530_a(String[] args, String... possibilities) {
        return func_175762_a(args, Arrays.asList(possibilities));
    }

    /** Candidates that start with the last argument. */
    public static List<String> func_175762_a(String[] args, Collection<?> possibilities) {
        String last = args.length == 0 ? "" : args[args.length - 1];
        List<String> out = new ArrayList<>();
        for (Object o : possibilities) {
            String s = String.valueOf(o);
            if (s.regionMatches(true, 0, last, 0, last.length())) out.add(s);
        }
        return out;
    }
}
