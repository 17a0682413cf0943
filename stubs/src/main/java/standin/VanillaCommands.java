// Stand-in for Minecraft's own /op, /give, /tp, /setblock, /testforblock, /gamemode, /gamerule, /advancement, /summon, /xp and /help: the few that jobs need.
package standin;

import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.ITeleporter;

final class VanillaCommands {

    private VanillaCommands() {
    }

    abstract static class Base extends CommandBase {
        private final String name;
        private final String usage;

        Base(String name, String usage) {
            this.name = name;
            this.usage = usage;
        }

        @Override
        public String func_71517_b() {
            return name;
        }

        @Override
        public String func_71518_a(ICommandSender sender) {
            return usage;
        }

        @Override
        public int func_82362_a() {
            // Every command here asks for level 2, /op included, whereas vanilla Minecraft asks
            // level 3 for /op.
            return 2;
        }

        void need(String[] args, int n) throws CommandException {
            if (args.length < n) throw new CommandException(usage);
        }

        static void done(ICommandSender sender, String text) {
            sender.func_145747_a(new TextComponentString(text));
        }
    }

    static List<Base> all() {
        return Arrays.asList(
            new Base("op", "/op <player>") {
                @Override
                public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
                    need(args, 1);
                    server.func_184103_al().addOp(args[0]);
                    done(sender, "Made " + args[0] + " a server operator");
                }
            },
            new Base("give", "/give <player> <item> [count]") {
                @Override
                public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
                    need(args, 2);
                    EntityPlayerMP p = func_184888_a(server, sender, args[0]);
                    Item item = Item.func_111206_d(args[1]);
                    if (item == null) throw new CommandException("There is no such item with name " + args[1]);
                    int count = args.length > 2 ? func_175764_a(args[2], 1, 6400) : 1;
                    ItemStack stack = new ItemStack(item, count);
                    if (!p.field_71071_by.func_70441_a(stack) || !stack.func_190926_b()) p.func_71019_a(stack, false);
                    done(sender, "Given [" + args[1] + "] * " + count + " to " + p.func_70005_c_());
                }
            },
            new Base("tp", "/tp <player> <x> <y> <z> [dim]") {
                @Override
                public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
                    need(args, 4);
                    EntityPlayerMP p = func_184888_a(server, sender, args[0]);
                    // Coordinates must be plain numbers: a relative "~" form, which vanilla
                    // accepts, fails here in Double.parseDouble rather than as a CommandException.
                    // The optional dimension argument also has no vanilla counterpart.
                    double x = Double.parseDouble(args[1]), y = Double.parseDouble(args[2]), z = Double.parseDouble(args[3]);
                    int dim = args.length > 4 ? func_175764_a(args[4], Integer.MIN_VALUE, Integer.MAX_VALUE) : p.field_71093_bK;
                    if (dim != p.field_71093_bK) {
                        if (server.func_71218_a(dim) == null) throw new CommandException("No world " + dim);
                        p.changeDimension(dim, new ITeleporter() {
                            @Override
                            public void placeEntity(net.minecraft.world.World world, net.minecraft.entity.Entity entity, float yaw) {
                                entity.func_70012_b(x, y, z, yaw, entity.field_70125_A);
                            }
                        });
                    }
                    p.func_70634_a(x, y, z);
                    done(sender, "Teleported " + p.func_70005_c_() + " to " + x + ", " + y + ", " + z);
                }
            },
            new Base("testforblock", "/testforblock <x> <y> <z> <block> [dim]") {
                @Override
                public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
                    need(args, 4);
                    BlockPos pos = new BlockPos(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                    // The block is looked for in dimension 0 unless a fifth argument names
                    // another, whereas vanilla searches the sender's own world and reads its fifth
                    // argument as a data value.
                    WorldServer world = server.func_71218_a(args.length > 4 ? Integer.parseInt(args[4]) : 0);
                    if (world == null) throw new CommandException("No world " + args[4]);
                    net.minecraft.block.Block now = world.func_180495_p(pos).func_177230_c();
                    String where = args[0] + "," + args[1] + "," + args[2];
                    if (now == Launcher.block(args[3])) done(sender, "Successfully found the block at " + where + ".");
                    else throw new CommandException("The block at " + where + " is " + now.getRegistryName() + " (expected: " + args[3] + ").");
                }
            },
            new Base("gamerule", "/gamerule <rule> <value>") {
                @Override
                public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
                    // Both rule and value are required, whereas vanilla /gamerule with only a rule
                    // reports its current value and with no arguments lists the rules.
                    need(args, 2);
                    server.func_71218_a(0).func_82736_K().func_82764_b(args[0], args[1]);
                    done(sender, "Game rule " + args[0] + " has been updated to " + args[1]);
                }
            },
            new Base("gamemode", "/gamemode <survival|creative|adventure|spectator> <player>") {
                @Override
                public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
                    // The player is required here, whereas vanilla defaults to the sender. The
                    // mode matches only a full name or its number (for example "creative" or "1"),
                    // not the one-letter forms that vanilla also accepts.
                    need(args, 2);
                    net.minecraft.world.GameType type = null;
                    for (net.minecraft.world.GameType t : net.minecraft.world.GameType.values())
                        if (t.name().equalsIgnoreCase(args[0]) || String.valueOf(t.func_77148_a()).equals(args[0])) type = t;
                    if (type == null || type == net.minecraft.world.GameType.NOT_SET) throw new CommandException(func_71518_a(sender));
                    EntityPlayerMP p = func_184888_a(server, sender, args[1]);
                    p.func_71033_a(type);
                    done(sender, "Set " + p.func_70005_c_() + "'s game mode to " + type.name().toLowerCase());
                }
            },
            new Base("setblock", "/setblock <x> <y> <z> <block> [dim]") {
                @Override
                public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
                    need(args, 4);
                    BlockPos pos = new BlockPos(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                    // A fifth argument is read as a dimension, whereas vanilla reads it as a data
                    // value followed by an old-block mode and an NBT tag.
                    int dim = args.length > 4 ? Integer.parseInt(args[4]) : 0;
                    WorldServer world = server.func_71218_a(dim);
                    if (world == null) throw new CommandException("No world " + dim);
                    world.func_175656_a(pos, Launcher.block(args[3]).func_176223_P());
                    done(sender, "Block placed");
                }
            },
            new Base("advancement", "/advancement grant <player> only <advancement>") {
                @Override
                public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
                    need(args, 4);
                    // Only "grant … only" is handled; vanilla also supports revoke and the until,
                    // from, through and everything modes.
                    if (!args[0].equals("grant") || !args[2].equals("only")) throw new CommandException(func_71518_a(sender));
                    EntityPlayerMP p = func_184888_a(server, sender, args[1]);
                    net.minecraft.advancements.Advancement a =
                            server.func_191949_aK().func_192778_a(new net.minecraft.util.ResourceLocation(args[3]));
                    if (a == null) throw new CommandException("No advancement " + args[3]);
                    if (!p.func_192039_O().grant(a))
                        throw new CommandException(p.func_70005_c_() + " already has the advancement " + args[3]);
                    done(sender, "Granted the advancement " + args[3] + " to " + p.func_70005_c_());
                }
            },
            new Base("summon", "/summon <entity> <x> <y> <z> [dim]") {
                @Override
                public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
                    need(args, 4);
                    // Coordinates are required and a fifth argument names a dimension, whereas
                    // vanilla defaults to the sender's position and reads the fifth argument as an
                    // NBT tag.
                    WorldServer world = server.func_71218_a(args.length > 4 ? Integer.parseInt(args[4]) : 0);
                    if (world == null) throw new CommandException("No world " + args[4]);
                    net.minecraft.entity.Entity e = net.minecraft.entity.EntityList.func_188429_b(new net.minecraft.util.ResourceLocation(args[0]), world);
                    if (e == null) throw new CommandException("Unable to summon object");
                    e.func_70012_b(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]), 0, 0);
                    if (!world.func_72838_d(e)) throw new CommandException("Unable to summon object");
                    done(sender, "Object successfully summoned");
                }
            },
            new Base("help", "/help [page|command name]") {
                @Override
                public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
                    return true;
                }

                /** `/help [page]` lists the usages of the commands the sender may use, 7 a page; `/help CMD` shows that one. */
                @Override
                public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
                    java.util.Map<String, net.minecraft.command.ICommand> map = server.func_71187_D().func_71555_a();
                    if (args.length > 0 && !args[0].matches("\\d+")) {
                        net.minecraft.command.ICommand c = map.get(args[0]);
                        if (c == null) throw new CommandException("commands.generic.notFound");
                        throw new CommandException("commands.generic.usage", c.func_71518_a(sender));
                    }
                    List<net.minecraft.command.ICommand> usable = new java.util.ArrayList<>();
                    for (net.minecraft.command.ICommand c : new java.util.TreeSet<>(map.values()))
                        if (c.func_184882_a(server, sender)) usable.add(c);
                    int pages = (usable.size() + 6) / 7;
                    int page = args.length > 0 ? func_175764_a(args[0], 1, Math.max(pages, 1)) : 1;
                    done(sender, "--- Showing help page " + page + " of " + pages + " (/help <page>) ---");
                    for (net.minecraft.command.ICommand c : usable.subList((page - 1) * 7, Math.min(page * 7, usable.size())))
                        done(sender, c.func_71518_a(sender));
                }
            },
            new Base("xp", "/xp <amount>[L] <player>") {
                @Override
                public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
                    // The player is required here, whereas vanilla /xp falls back to the sender.
                    // Levels are written straight into the level field and clamped at 0, for
                    // example 3 levels plus "-5L" gives 0.
                    need(args, 2);
                    boolean levels = args[0].toUpperCase().endsWith("L");
                    int n = func_175764_a(levels ? args[0].substring(0, args[0].length() - 1) : args[0], -1000000, 1000000);
                    EntityPlayerMP p = func_184888_a(server, sender, args[1]);
                    if (levels) p.field_71068_ca = Math.max(0, p.field_71068_ca + n);
                    else p.func_71023_q(n);
                    done(sender, "Given " + n + (levels ? " levels" : " experience") + " to " + p.func_70005_c_());
                }
            });
    }
}
