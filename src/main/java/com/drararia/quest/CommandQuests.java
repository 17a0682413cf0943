/*
 * Implements the /quests server command and its aliases. With no subcommand, any player opens the
 * quest screen, either at a named quest or at the main view. Admins, as judged by Perms.isAdmin
 * inside execute, also get event, complete, reset, reload and check, which call into QuestManager.
 * The vanilla permission level is 0 and the usability check always returns true, so all gating
 * happens in the execute body. Tab completion gives admins the subcommand names for the first
 * argument, and gives everyone online player names for the second.
 */
package com.drararia.quest;

import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public class CommandQuests extends CommandBase {
    @Override public String func_71517_b() { return "quests"; }
    @Override public List<String> func_71514_a() { return Arrays.asList("q", "квесты", "quest"); }
    @Override public String func_71518_a(ICommandSender sender) {
        return "/quests [квест] | /quests event|complete|reset <ник> ... | /quests reload | /quests check";
    }
    @Override public int func_82362_a() { return 0; }
    @Override public boolean func_184882_a(MinecraftServer server, ICommandSender sender) { return true; }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        // With no arguments sub is "", which falls through to the main screen. A non-admin typing
        // "reload" also falls through, and "reload" is then looked up as a quest id.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        boolean admin = Perms.isAdmin(sender);
        if (admin && (sub.equals("event") || sub.equals("complete") || sub.equals("reset"))) {
            if (args.length < 2) {
                ChatUtil.send(sender, "&c" + func_71518_a(sender));
                return;
            }
            // The name is resolved to a UUID before the online lookup. Only the UUID is needed for
            // reset, while event and complete also need the player online and a third argument.
            UUID id = PlayerUtil.uuidOf(args[1]);
            EntityPlayerMP p = PlayerUtil.online(id);
            if (id == null) {
                ChatUtil.send(sender, "&cИгрок не найден.");
                return;
            }
            if (sub.equals("reset")) {
                // The optional third argument is passed as typed, or null when it is absent.
                QuestManager.reset(id, args.length > 2 ? args[2] : null);
                ChatUtil.send(sender, "&aПрогресс сброшен.");
                return;
            }
            if (p == null || args.length < 3) {
                ChatUtil.send(sender, "&cИгрок должен быть в сети; укажи имя.");
                return;
            }
            if (sub.equals("event")) {
                // Fires a synthetic progress event of type "event" with args[2] as its key and
                // count 1. This goes through the same QuestManager.event entry point that
                // QuestEvents uses for game actions.
                QuestManager.event(p, "event", args[2], 1);
                return;
            }
            QuestBook.Quest q = QuestManager.quest(args[2]);
            if (q == null) {
                ChatUtil.send(sender, "&cНет квеста " + args[2]);
                return;
            }
            // Completion is recorded as the current time in millis, in the player's done map keyed
            // by the quest's id. The manager is then marked dirty.
            QuestManager.progress(p.func_110124_au()).done.put(q.id, System.currentTimeMillis());
            QuestManager.markDirty();
            ChatUtil.send(sender, "&aКвест отмечен выполненным.");
            return;
        }
        if (admin && sub.equals("reload")) {
            QuestManager.load();
            ChatUtil.send(sender, "&aКнига квестов перечитана.");
            return;
        }
        if (admin && sub.equals("check")) {
            List<String> errs = QuestManager.validate();
            // The error count is shown first, then each message on its own grey line; an empty
            // list gives the single success line.
            ChatUtil.send(sender, errs.isEmpty() ? "&aОшибок нет." : "&cОшибок: " + errs.size());
            for (String e : errs) ChatUtil.send(sender, "&7- " + e);
            return;
        }
        // The vanilla helper func_71521_c throws a CommandException when the sender is not a
        // player, so console senders end up here with an error.
        EntityPlayerMP p = func_71521_c(sender);
        // The quest lookup and the screen use args[0] in its original case, not the lowercased
        // sub.
        if (!sub.isEmpty() && QuestManager.quest(args[0]) != null) QuestScreen.open(p, args[0]);
        else QuestScreen.open(p);
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos pos) {
        // The completion list is filtered against the last typed word. The second argument
        // completes from online player names without an admin check.
        if (args.length == 1 && Perms.isAdmin(sender)) return func_175762_a(args, new ArrayList<>(Arrays.asList("event", "complete", "reset", "reload", "check")));
        if (args.length == 2) return func_71530_a(args, server.func_71213_z());
        return Collections.emptyList();
    }
}
