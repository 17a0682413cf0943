/*
 * Delivers chat text to command senders, single players, admins and the server console, turning &
 * codes into section-sign formatting. Most string paths translate the text per player through
 * ServerLang and put the configured chat prefix in front. sendRaw and actionBar leave the prefix
 * off, and broadcastAdmins sends one untranslated text to everyone it reaches. RCON senders take a
 * separate path: formatting is stripped, a newline is appended, and no prefix or translation is
 * applied.
 */
package com.drararia.util;

import com.drararia.config.EcoConfig;
import com.drararia.lang.ServerLang;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.rcon.RConConsoleSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;
import net.minecraftforge.fml.common.FMLCommonHandler;

/**
 * Send chat messages with automatic plain-text fallback for RCON consoles.
 */
public final class ChatUtil {

    private ChatUtil() {
    }

    /**
     * A null input yields an empty string, and every '&' becomes a section sign, so "&aHi" turns
     * into "§aHi"; an ampersand meant as plain text is converted too.
     */
    public static String color(String s) {
        return s == null ? "" : s.replace('&', '\u00A7');
    }

    public static String prefix() {
        return color(EcoConfig.chatPrefix);
    }

    /**
     * Clicking the returned component runs runCommand; the hover tooltip is added only when hover
     * is non-null, and both texts get their & codes converted.
     */
    public static ITextComponent link(String text, String runCommand, @Nullable String hover) {
        ITextComponent c = component(text);
        c.func_150256_b().func_150241_a(
                new ClickEvent(ClickEvent.Action.RUN_COMMAND, runCommand));
        if (hover != null) {
            c.func_150256_b().func_150209_a(
                    new HoverEvent(HoverEvent.Action.SHOW_TEXT, component(hover)));
        }
        return c;
    }

    public static ITextComponent component(String s) {
        return new TextComponentString(color(s));
    }

    /**
     * Drops each section sign followed by one code character (0-9, a-f, k-o or r, in either case),
     * then removes any section sign left over, so "§aHi§" becomes "Hi".
     */
    public static String strip(String s) {
        if (s == null) return "";
        // Remove legacy formatting codes and any stray section signs
        return s.replaceAll("(?i)\u00A7[0-9a-fk-or]", "").replace("\u00A7", "");
    }

    public static boolean isRcon(ICommandSender sender) {
        return sender instanceof RConConsoleSource;
    }

    public static void send(ICommandSender sender, String message) {
        if (sender == null) return;
        if (isRcon(sender)) {
            // Coloring before stripping makes & codes vanish as well: "&aOK" reaches the console
            // as "OK" plus a newline.
            sender.func_145747_a(new TextComponentString(strip(color(message)) + "\n"));
            return;
        }
        // Localize first, then apply format codes.
        sender.func_145747_a(new TextComponentString(prefix() + color(local(sender, message))));
    }

    /** Translate a message by the player's locale; other senders get it unchanged. */
    public static String local(ICommandSender sender, String message) {
        if (sender instanceof net.minecraft.entity.player.EntityPlayerMP) {
            return com.drararia.lang.ServerLang.tr(
                    (net.minecraft.entity.player.EntityPlayerMP) sender, message);
        }
        return message;
    }

    /**
     * Routes the same way as send(String), but without the chat prefix.
     */
    public static void sendRaw(ICommandSender sender, String message) {
        if (sender == null) return;
        if (isRcon(sender)) {
            sender.func_145747_a(new TextComponentString(strip(color(message)) + "\n"));
            return;
        }
        sender.func_145747_a(new TextComponentString(color(local(sender, message))));
    }

    public static void send(ICommandSender sender, ITextComponent message) {
        if (sender == null || message == null) return;
        if (isRcon(sender)) {
            // The console gets only the stripped text returned by func_150260_c; click and hover
            // events on the original component are not passed on.
            sender.func_145747_a(new TextComponentString(strip(message.func_150260_c()) + "\n"));
            return;
        }
        sender.func_145747_a(message);
    }

    /** Send an action-bar string to a player. */
    public static void actionBar(EntityPlayer player, String text) {
        if (player != null) {
            // local translates only when the player is an EntityPlayerMP, and the true argument
            // sends the text to the action bar rather than to chat.
            player.func_146105_b(new TextComponentString(color(local(player, text))), true);
        }
    }

    public static void broadcast(String message) {
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        // With no running server the message is dropped silently.
        if (server == null) return;
        ITextComponent base = new TextComponentString(prefix() + color(message));
        java.util.List<EntityPlayerMP> players = server.func_184103_al().func_181057_v();
        for (int i = 0; i < players.size(); i++) {
            EntityPlayerMP p = players.get(i);
            // Localize per player; players without a dictionary get the base message.
            String d = com.drararia.lang.ServerLang.dictFor(p);
            // Each translated player gets a fresh component with the prefix applied again; players
            // without a dictionary all share the one base component.
            p.func_145747_a(d == null ? base : new TextComponentString(
                    prefix() + color(com.drararia.lang.ServerLang.tr(message, d))));
        }
        server.func_145747_a(base);   // console gets the untranslated message
    }

    public static void broadcastAdmins(String message) {
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        if (server == null) return;
        ITextComponent text = new TextComponentString(prefix() + color(message));
        java.util.List<EntityPlayerMP> players = server.func_184103_al().func_181057_v();
        for (int i = 0; i < players.size(); i++) {
            EntityPlayerMP p = players.get(i);
            // Only players who pass Perms.isAdmin see the message, and it is neither translated
            // nor built per player.
            if (Perms.isAdmin(p)) {
                p.func_145747_a(text);
            }
        }
        server.func_145747_a(text);
    }
}
