/*
 * Implements the who chat command, which lists online players grouped by the title of the world
 * they are in. Titles come from the subworld registry when the dimension belongs to a subworld,
 * otherwise from the world name table, and otherwise from the bare dimension number. Players are
 * collected into a map sorted by title. Admins and players in the listed world see names; for
 * every other world only a count is shown. The sender's own world line is marked with an arrow.
 */
package com.drararia.extra;

import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

/**
 * /who — кто онлайн и в каком мире. Обычный игрок видит имена только в своём мире,
 * по остальным мирам — число игроков. Админ видит имена во всех мирах и владельцев
 * инстансов подмиров.
 */
public class CommandWho extends CommandBase {

    @Override
    public String func_71517_b() {
        return "who";
    }

    @Override
    public List<String> func_71514_a() {
        // Extra names for the same command: a Russian word and "online".
        return Arrays.asList("кто", "online");
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/who — кто в каком мире";
    }

    @Override
    public int func_82362_a() {
        return 0; // доступна всем
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        return true;
    }

    /** Название мира для списка; админу у инстанса показывается владелец. */
    static String worldTitle(int dim, boolean admin) {
        // Subworld dimensions take priority over the ordinary world name table.
        SubworldDim d = SubworldRegistry.dim(dim);
        if (d != null) {
            Subworld sw =
                    SubworldRegistry.get(d.subworld);
            // If the subworld entry is missing, the raw subworld id from the dimension is shown
            // instead.
            String name = sw == null ? d.subworld : sw.name;
            if (d.isTemplate()) {
                return name + " &8(шаблон)";
            }
            if (d.isInstance()) {
                // Admins see the owner's stored name, or the owner value itself when that name is
                // empty; others just see a "local" tag.
                return name + (admin
                        ? " &8(" + (d.ownerName.isEmpty() ? d.owner : d.ownerName) + ")"
                        : " &8(локальный)");
            }
            return name;
        }
        String n = WorldNames.displayName(dim);
        // An unnamed world falls back to "мир" plus its number, e.g. "мир -1".
        return n != null && !n.isEmpty() ? n : "мир " + dim;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args)
            throws CommandException {
        boolean admin = Perms.isAdmin(sender);
        EntityPlayerMP self =
                sender instanceof EntityPlayerMP
                        ? (EntityPlayerMP) sender : null;
        // Sorted by title. Grouping is by the title text, so two dimensions with the same title
        // share one line.
        Map<String, List<String>> byWorld = new TreeMap<>();
        int total = 0;
        for (EntityPlayerMP p : PlayerUtil.allOnline()) {
            total++;
            String key = worldTitle(p.field_71093_bK, admin);
            byWorld.computeIfAbsent(key, k -> new ArrayList<>()).add(p.func_70005_c_());
        }
        ChatUtil.sendRaw(sender, "&6=== В сети: &f" + total + " &6===");
        // The sender's own title is built with the same admin flag, so it matches the map key
        // exactly; console senders have none.
        String mine = self == null ? null : worldTitle(self.field_71093_bK, admin);
        for (Map.Entry<String, List<String>> e : byWorld.entrySet()) {
            boolean here = e.getKey().equals(mine);
            // Names are shown for every world to admins, and otherwise only for the sender's own
            // world.
            if (admin || here) {
                ChatUtil.sendRaw(sender, (here ? "&a» " : "&7") + e.getKey() + "&7"
                        + " (" + e.getValue().size() + "): "
                        + "&f" + String.join("&7, &f", e.getValue()));
            } else {
                // Other worlds show just the player count, for example "Nether: 3".
                ChatUtil.sendRaw(sender, "&7" + e.getKey() + "&7: &f" + e.getValue().size());
            }
        }
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender,
                                      String[] args, @Nullable BlockPos targetPos) {
        // The command takes no arguments, so nothing is offered for tab completion.
        return new ArrayList<>();
    }
}
