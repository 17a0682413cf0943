/*
 * An operator command that lists, inspects and edits the protected zones held by ZoneManager. The
 * first argument picks the subcommand, and "list" is used when there is none. Every subcommand
 * except list and info first resolves a zone from the second argument. That argument is either
 * "here", meaning the zone at the player's position, or a numeric id. The zone object is then
 * edited in place and ZoneManager.changed() is called. Tab completion offers subcommand names
 * first, then "here" and the current ids, then the type values.
 */
package com.drararia.command;

import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.world.WorldNames;
import com.drararia.world.WorldTeleport;
import com.drararia.zone.Zone;
import com.drararia.zone.ZoneManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;

/**
 * {@code /zone} — управление защищёнными зонами: список, информация, удаление,
 * растяжка по высоте, смена типа и имени, телепорт.
 */
public class CommandZone extends CommandBase {

    @Override
    public String func_71517_b() {
        return "zone";
    }

    @Override
    public String func_71518_a(ICommandSender s) {
        return "/zone list | info | remove <id|here> | vert <id> | type <id> "
                + "<danger|silent> | name <id> <имя> | tp <id>";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        // Admins pass whatever their op level; everyone else needs permission level 2 through the
        // vanilla check.
        return Perms.isAdmin(sender) || super.func_184882_a(server, sender);
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) {
        // The subcommand is lowercased, so "LIST" and "list" match alike.
        String sub = args.length == 0 ? "list" : args[0].toLowerCase();
        // This is null for console and command blocks, which makes info, tp and "here" unavailable
        // to them.
        EntityPlayerMP player = sender instanceof EntityPlayerMP ? (EntityPlayerMP) sender : null;

        if ("list".equals(sub)) {
            List<Zone> zones = ZoneManager.all();
            ChatUtil.send(sender, "&6=== Защищённые зоны (" + zones.size() + ") ===");
            if (zones.isEmpty()) {
                ChatUtil.sendRaw(sender,
                        " &7нет. Возьми палочку BLOCK DESTROY и кликни ПКМ по двум углам.");
            }
            for (int i = 0; i < zones.size(); i++) {
                Zone z = zones.get(i);
                // Danger zones are shown in red and the others in blue. Each line also gets a
                // click action that runs "/zone tp <id>" and a hover tip naming the creator.
                ITextComponent line = ChatUtil.component(" "
                        + (z.isDanger() ? "&c" : "&9") + z.describe()
                        + " &7[" + WorldNames.nameOf(z.dim) + "]");
                line.func_150256_b().func_150241_a(
                        new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/zone tp " + z.id));
                line.func_150256_b().func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        ChatUtil.component("&eКлик — телепорт к зоне\n&7создал: " + z.creator)));
                ChatUtil.send(sender, line);
            }
            return;
        }

        if ("info".equals(sub)) {
            if (player == null) {
                ChatUtil.send(sender, "&cТолько в игре.");
                return;
            }
            // The lookup uses the player's dimension and block position. A null result is reported
            // as not being in any zone.
            Zone zone = ZoneManager.at(player.field_71093_bK, new BlockPos(player));
            ChatUtil.send(sender, zone == null
                    ? "&7Ты не в защищённой зоне."
                    : "&6Ты в зоне: &f" + zone.describe());
            return;
        }

        // Every remaining subcommand needs a zone argument, so "/zone remove" on its own prints
        // the usage.
        if (args.length < 2) {
            ChatUtil.send(sender, "&cИспользование: &f" + func_71518_a(sender));
            return;
        }
        Zone zone;
        // When "here" comes from a non-player, it falls through to the numeric parse, fails, and
        // is reported as not found.
        if ("here".equalsIgnoreCase(args[1]) && player != null) {
            zone = ZoneManager.at(player.field_71093_bK, new BlockPos(player));
        } else {
            try {
                // Every '#' is stripped before parsing, so "#7" gives 7 and "1#2" gives 12.
                // Non-numeric input leaves the zone null.
                zone = ZoneManager.byId(Integer.parseInt(args[1].replace("#", "")));
            } catch (NumberFormatException e) {
                zone = null;
            }
        }
        if (zone == null) {
            ChatUtil.send(sender, "&cЗона &f" + args[1]
                    + " &cне найдена. Список: &f/zone list");
            return;
        }

        // "delete" works as an alias even though neither the usage text nor tab completion offers
        // it.
        if ("remove".equals(sub) || "delete".equals(sub)) {
            ZoneManager.remove(zone.id);
            ChatUtil.send(sender, "&aЗона #" + zone.id + " удалена.");
        } else if ("vert".equals(sub)) {
            // Растягиваем зону на всю высоту мира (0..255).
            zone.minY = 0;
            zone.maxY = 255;
            // The zone is mutated directly, and each edit branch follows up with
            // ZoneManager.changed().
            ZoneManager.changed();
            ChatUtil.send(sender, "&aЗона #" + zone.id
                    + " теперь на всю высоту мира: &f" + zone.describe());
        } else if ("type".equals(sub) && args.length >= 3) {
            // "type" with fewer than three arguments skips this branch and ends in the usage
            // message at the bottom.
            String type = args[2].toLowerCase();
            // Only these two values are accepted, and the check runs after lowercasing, so
            // "Silent" is stored as "silent".
            if (!"danger".equals(type) && !"silent".equals(type)) {
                ChatUtil.send(sender, "&cТип: danger (пишет предупреждение) или silent (молча).");
                return;
            }
            zone.type = type;
            ZoneManager.changed();
            ChatUtil.send(sender, "&aЗона #" + zone.id + ": &f" + zone.typeTitle());
        } else if ("name".equals(sub) && args.length >= 3) {
            // func_180529_a joins the arguments from index 2 with spaces, so "/zone name 3 Old
            // mine" stores "Old mine".
            zone.name = func_180529_a(args, 2);
            ZoneManager.changed();
            ChatUtil.send(sender, "&aЗона #" + zone.id + " названа &f«" + zone.name + "»");
        } else if ("tp".equals(sub)) {
            if (player == null) {
                ChatUtil.send(sender, "&cТолько в игре.");
                return;
            }
            // The target is the box's horizontal centre, using integer division, and one block
            // above its top capped at 250. For example, x 10..15 gives 12, and maxY 255 gives y
            // 250.
            BlockPos center = new BlockPos(
                    (zone.minX + zone.maxX) / 2,
                    Math.min(250, zone.maxY + 1),
                    (zone.minZ + zone.maxZ) / 2);
            WorldTeleport.Target target = WorldTeleport.near(player, zone.dim, center);
            // A null target is reported as the zone's world not being loaded.
            if (target == null) {
                ChatUtil.send(sender, "&cМир зоны не загрузился.");
                return;
            }
            if (player.field_71093_bK != zone.dim) {
                // При переходе между мирами запоминаем точку возврата.
                WorldTeleport.rememberPosition(player);
            }
            // A false result is reported as the move being blocked by another mod, and the success
            // message is skipped.
            if (!WorldTeleport.teleport(player, target)) {
                ChatUtil.send(sender, "&cПереход в этот мир запрещён другим модом.");
                return;
            }
            ChatUtil.send(sender, "&aТелепорт к зоне #" + zone.id);
        } else {
            // This is reached for unknown subcommands and for "type" or "name" without a third
            // argument.
            ChatUtil.send(sender, "&cИспользование: &f" + func_71518_a(sender));
        }
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender,
                                      String[] args, @Nullable BlockPos targetPos) {
        if (args.length == 1) {
            return func_71530_a(args, new String[]{"list", "info", "remove", "vert", "type", "name", "tp"});
        }
        if (args.length == 2) {
            List<String> ids = new ArrayList<>();
            ids.add("here");
            // The second position offers "here" plus every current id for any subcommand, even
            // list and info, which ignore it.
            for (Zone z : ZoneManager.all()) ids.add(Integer.toString(z.id));
            return func_175762_a(args, ids);
        }
        // Only "type" gets suggestions for the third argument; names and everything else get an
        // empty list.
        if (args.length == 3 && "type".equalsIgnoreCase(args[0])) {
            return func_71530_a(args, new String[]{"danger", "silent"});
        }
        return new ArrayList<>();
    }
}
