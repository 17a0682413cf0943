// Stand-in for Minecraft 1.12.2's CommandWorldBorder (/worldborder): only what the mod calls.
package net.minecraft.command;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.border.WorldBorder;

/**
 * Replies are fixed English text, where the game's /worldborder sends translated messages.
 */
public class CommandWorldBorder extends CommandBase {
    private static final String USAGE = "/worldborder <set|add|center|damage|warning|get> ...";

    @Override
    public String func_71517_b() {
        return "worldborder";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return USAGE;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        if (args.length < 1) throw new CommandException("commands.generic.usage", func_71518_a(sender));
        WorldBorder border = func_184931_a(server);
        String sub = args[0];
        if ("set".equals(sub) || "add".equals(sub)) {
            if (args.length < 2 || args.length > 3) throw new CommandException("commands.generic.usage", func_71518_a(sender));
            double from = border.func_177751_j();
            double size = parseDouble(args[1]);
            if ("add".equals(sub)) size += from;
            if (size < 1.0 || size > 6.0E7) throw new CommandException("Size must be between 1 and 60000000, got " + fmt(size));
            // Time is parsed as a double and cut to whole seconds, so "2.5" gives 2 where the
            // game's whole-number parse rejects it.
            long seconds = args.length > 2 ? (long) parseDouble(args[2]) : 0;
            if (seconds < 0) throw new CommandException("Time must not be negative.");
            if (seconds > 0) {
                border.func_177738_a(border.func_177741_h(), size, seconds * 1000L);
                say(sender, "Border changing from " + fmt(from) + " to " + fmt(size) + " blocks wide over " + seconds + " seconds.");
            } else {
                border.func_177750_a(size);
                say(sender, "Border set to " + fmt(size) + " blocks wide (from " + fmt(from) + ").");
            }
        } else if ("center".equals(sub)) {
            if (args.length != 3) throw new CommandException("commands.generic.usage", func_71518_a(sender));
            double x = coord(sender, args[1], true);
            double z = coord(sender, args[2], false);
            border.func_177739_c(x, z);
            say(sender, "Border center set to " + fmt(x) + ", " + fmt(z) + ".");
        } else if ("damage".equals(sub)) {
            if (args.length != 3) throw new CommandException("commands.generic.usage", func_71518_a(sender));
            double v = parseDouble(args[2]);
            if (v < 0) throw new CommandException("Value must not be negative.");
            if ("buffer".equals(args[1])) {
                border.func_177724_b(v);
                say(sender, "Border damage buffer set to " + fmt(v) + " blocks.");
            } else if ("amount".equals(args[1])) {
                border.func_177744_c(v);
                say(sender, "Border damage set to " + fmt(v) + " per block.");
            } else {
                throw new CommandException("commands.generic.usage", func_71518_a(sender));
            }
        } else if ("warning".equals(sub)) {
            if (args.length != 3) throw new CommandException("commands.generic.usage", func_71518_a(sender));
            int v = func_175764_a(args[2], 0, Integer.MAX_VALUE);
            if ("time".equals(args[1])) {
                border.func_177723_b(v);
                say(sender, "Border warning time set to " + v + " seconds.");
            } else if ("distance".equals(args[1])) {
                border.func_177747_c(v);
                say(sender, "Border warning distance set to " + v + " blocks.");
            } else {
                throw new CommandException("commands.generic.usage", func_71518_a(sender));
            }
        } else if ("get".equals(sub)) {
            say(sender, "Border is " + fmt(border.func_177741_h()) + " blocks wide, centered at "
                    + fmt(border.func_177731_f()) + ", " + fmt(border.func_177721_g()) + ".");
        } else {
            throw new CommandException("commands.generic.usage", func_71518_a(sender));
        }
    }

    /** The border this command changes: the overworld's. */
    protected WorldBorder func_184931_a(MinecraftServer server) {
        return server.func_71218_a(0).func_175723_af();
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos targetPos) {
        if (args.length == 1) return func_71530_a(args, "set", "center", "damage", "warning", "add", "get");
        if (args.length == 2 && "damage".equals(args[0])) return func_71530_a(args, "buffer", "amount");
        if (args.length == 2 && "warning".equals(args[0])) return func_71530_a(args, "time", "distance");
        // There is no coordinate completion for center here, unlike the game.
        return Collections.emptyList();
    }

    private static void say(ICommandSender sender, String text) {
        sender.func_145747_a(new TextComponentString(text));
    }

    private static String fmt(double d) {
        return String.format(Locale.ROOT, "%.1f", d);
    }

    private static double parseDouble(String s) throws NumberInvalidException {
        try {
            double d = Double.parseDouble(s);
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException();
            return d;
        } catch (NumberFormatException e) {
            throw new NumberInvalidException("commands.generic.num.invalid", s);
        }
    }

    /** A coordinate, "~" meaning relative to the sender's own position. */
    private static double coord(ICommandSender sender, String s, boolean isX) throws NumberInvalidException {
        // A non-entity sender counts "~" from 0 and an entity from its exact position; the game
        // uses the sender's block position plus 0.5 for any sender.
        if (s.startsWith("~")) {
            double base = 0;
            if (sender instanceof Entity) base = isX ? ((Entity) sender).field_70165_t : ((Entity) sender).field_70161_v;
            return s.length() == 1 ? base : base + parseDouble(s.substring(1));
        }
        return parseDouble(s);
    }
}
