/*
 * Implements the admin chat command for named buttons and levers that ActivatorManager stores:
 * listing, removing, setting a command, teleporting, test-pressing and crediting an activation to
 * another player. The handler picks a sub-command from the first argument and works through them
 * in a fixed order. Those that don't need a name or a player come first, then the lookup by name,
 * then those that need a player. Console senders can use list, fire, remove and command. The tp
 * and test sub-commands need an in-game player.
 */
package com.drararia.command;

import com.drararia.activator.Activator;
import com.drararia.activator.ActivatorManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldNames;
import com.drararia.world.WorldTeleport;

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

public class CommandActivator extends CommandBase {

    @Override
    public String func_71517_b() {
        return "activator";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/activator list | remove <название> | command <название> <команда|-> | tp <название> | test <название> | fire <игрок> <название>";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    /**
     * Level 2 is the permission level returned above; this check also admits anyone Perms.isAdmin
     * accepts, even without that level.
     */
    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        return Perms.isAdmin(sender) || super.func_184882_a(server, sender);
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) {
        // With no arguments the command acts as list; only the sub-command is lower-cased, so LIST
        // works while the name in args[1] keeps its case.
        String sub = args.length == 0 ? "list" : args[0].toLowerCase();
        // Null for any sender that is not a server player; it is only needed by tp and test, which
        // check it further down.
        EntityPlayerMP player = sender instanceof EntityPlayerMP ? (EntityPlayerMP) sender : null;

        if ("list".equals(sub)) {
            List<Activator> list = ActivatorManager.all();
            ChatUtil.send(sender, "&6=== Кнопки и рычаги с названиями (" + list.size() + ") ===");
            if (list.isEmpty()) {
                ChatUtil.sendRaw(sender, " &7нет. Возьми палку активации и кликни ПКМ по кнопке или рычагу.");
            }
            for (int i = 0; i < list.size(); i++) {
                Activator a = list.get(i);
                ITextComponent line = ChatUtil.component(" &f«" + a.name + "» &7"
                        + WorldNames.nameOf(a.dim) + " " + a.x + " " + a.y + " " + a.z
                        + " &8| нажатий: " + a.uses
                        + (a.command.isEmpty() ? "" : " &8| команда: &7" + a.command));
                // Clicking a line runs the tp sub-command for that name, so the click goes through
                // the same checks as typing it; hovering shows who placed it.
                line.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/activator tp " + a.name));
                line.func_150256_b().func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        ChatUtil.component("&eКлик — телепорт\n&7поставил: " + a.creator)));
                ChatUtil.send(sender, line);
            }
            // The list ends with this reminder whenever no quest listener has registered with
            // ActivatorManager.
            if (!ActivatorManager.hasQuestListener()) {
                ChatUtil.sendRaw(sender, " &eУсловие «Активация» для FTB Quests в этой сборке не подключено — см. README.");
            }
            return;
        }

        if ("fire".equals(sub)) {
            if (args.length < 3) {
                ChatUtil.send(sender, "&cИспользование: &f/activator fire <игрок> <название>");
                return;
            }
            EntityPlayerMP target = PlayerUtil.online(args[1]);
            if (target == null) {
                ChatUtil.send(sender, "&cИгрок &f" + args[1] + " &cне в сети.");
                return;
            }
            // Joins every argument from index 2 with spaces, so /activator fire Steve big door
            // credits the name big door, while the other sub-commands read only args[1].
            String fired = func_180529_a(args, 2);
            ActivatorManager.notifyListeners(target, fired);
            ChatUtil.send(sender, "&a«Активация» &f" + fired + " &aзасчитана игроку &f" + target.func_70005_c_());
            return;
        }

        // list and fire are handled above because neither takes the name from args[1]; every
        // sub-command below needs it.
        if (args.length < 2) {
            ChatUtil.send(sender, "&cИспользование: &f" + func_71518_a(sender));
            return;
        }
        String name = args[1];

        // remove runs before the lookup, so a missing name gets its own message, and the count
        // covers every activator that shares the name.
        if ("remove".equals(sub)) {
            int removed = ActivatorManager.removeByName(name);
            ChatUtil.send(sender, removed > 0
                    ? "&aУдалено: &f" + removed
                    : "&cНазвание &f" + name + " &cне найдено.");
            return;
        }

        List<Activator> found = ActivatorManager.byName(name);
        if (found.isEmpty()) {
            ChatUtil.send(sender, "&cНазвание &f" + name + " &cне найдено. Список: &f/activator list");
            return;
        }

        if ("command".equals(sub)) {
            // With no command argument the string is empty, which clears just like - or clear;
            // anything else is joined from index 2 onward, so commands may contain spaces.
            String command = args.length >= 3 ? func_180529_a(args, 2) : "";
            if ("-".equals(command) || "clear".equalsIgnoreCase(command)) {
                command = "";
            }
            // The same command is written to every activator with this name, and changed() is
            // called once after all the edits.
            for (int i = 0; i < found.size(); i++) {
                found.get(i).command = command;
            }
            ActivatorManager.changed();
            ChatUtil.send(sender, command.isEmpty()
                    ? "&aКоманда у «" + name + "» убрана."
                    : "&aПри нажатии «" + name + "» выполнится: &f/" + (command.startsWith("/")
                            ? command.substring(1) : command) + " &7(%player% — ник игрока)");
            return;
        }

        // Placed after command so the console can still set commands, while tp and test need a
        // player to move or to act as.
        if (player == null) {
            ChatUtil.send(sender, "&cЭта команда работает только в игре.");
            return;
        }

        if ("tp".equals(sub)) {
            // With duplicate names, only the first match is used as the teleport destination.
            Activator a = found.get(0);
            WorldTeleport.Target target = WorldTeleport.near(player, a.dim, a.pos());
            if (target == null) {
                ChatUtil.send(sender, "&cМир не загрузился.");
                return;
            }
            // The old position is saved only when the dimension changes, and before the teleport
            // while field_71093_bK still holds the old dimension.
            if (player.field_71093_bK != a.dim) {
                WorldTeleport.rememberPosition(player);
            }
            if (!WorldTeleport.teleport(player, target)) {
                ChatUtil.send(sender, "&cПереход в этот мир запрещён другим модом.");
            }
            return;
        }

        if ("test".equals(sub)) {
            // Runs the activation for the sender as if they had pressed the first activator found
            // with this name.
            ActivatorManager.trigger(player, found.get(0));
            ChatUtil.send(sender, "&aАктивация «" + name + "» выполнена от твоего имени (как будто нажал кнопку).");
            return;
        }

        ChatUtil.send(sender, "&cИспользование: &f" + func_71518_a(sender));
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos targetPos) {
        // The first argument completes to sub-command names, the second to the currently stored
        // activator names, and later arguments get no suggestions.
        if (args.length == 1) {
            return func_71530_a(args, new String[]{"list", "remove", "command", "tp", "test", "fire"});
        }
        if (args.length == 2) {
            return func_175762_a(args, new ArrayList<String>(ActivatorManager.names()));
        }
        return new ArrayList<String>();
    }
}
