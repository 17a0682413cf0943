/*
 * Builds player-facing effects from text templates: each effect first runs placeholders to fill in
 * player, economy, online-count and script values, then sends the result to one player as chat,
 * title packets or a sound, or runs it as a console command. Nothing here keeps state between
 * calls. Every player-facing method quietly does nothing (or returns false) when the player, the
 * connection or the text is missing, so callers can pass raw definition data without checking it
 * first.
 */
package com.drararia.content;

import com.drararia.DraraRia;
import com.drararia.economy.EconomyManager;
import com.drararia.script.ScriptVars;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.PlayerUtil;

import java.time.LocalDate;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.SPacketSoundEffect;
import net.minecraft.network.play.server.SPacketTitle;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/**
 * Действия для игрока: сообщение, титульный заголовок, звук и серверная
 * команда.
 */
public final class Actions {
    private Actions() {
    }

    /**
     * Подстановка переменных: системные (%player%, %money%, %online%,
     * %uuid%, %x%, %y%, %z%, %day%), скриптовые переменные игрока и
     * %name% — переданный {@code name} буквально.
     */
    public static String placeholders(String text, @Nullable EntityPlayerMP player, @Nullable String name) {
        // A null template yields an empty string rather than null, so callers can chain further
        // string work on the result.
        if (text == null) {
            return "";
        }
        String s = text;
        // The date is computed only when the token is present; the value is the day count since
        // the epoch, taken from the system default time zone.
        if (s.contains("%day%")) {
            s = s.replace("%day%", Long.toString(LocalDate.now().toEpochDay()));
        }
        // Coordinates are floored, not truncated: x = -0.5 gives -1, while a plain int cast would
        // give 0. Without a player, only %day% and %name% are replaced and the other tokens stay
        // in the text.
        if (player != null) {
            s = s.replace("%player%", player.func_70005_c_())
                    .replace("%uuid%", player.func_110124_au().toString())
                    .replace("%x%", Integer.toString((int) Math.floor(player.field_70165_t)))
                    .replace("%y%", Integer.toString((int) Math.floor(player.field_70163_u)))
                    .replace("%z%", Integer.toString((int) Math.floor(player.field_70161_v)));
            // %money% and %online% are looked up only when they appear, which avoids an economy
            // query or a scan of online players on every call.
            if (s.contains("%money%")) {
                s = s.replace("%money%", Fmt.money(EconomyManager.get(player.func_110124_au())));
            }
            if (s.contains("%online%")) {
                s = s.replace("%online%", Integer.toString(PlayerUtil.allOnline().size()));
            }
            // скриптовые переменные игрока разворачиваются после системных
            s = ScriptVars.expand(player.func_110124_au(), s);
        }
        // %name% is replaced last, after script expansion, so any tokens inside the supplied name
        // stay literal and are not expanded.
        if (name != null) {
            s = s.replace("%name%", name);
        }
        return s;
    }

    public static void message(EntityPlayerMP player, String text, @Nullable String name) {
        if (player == null || text == null || text.trim().isEmpty()) {
            return;
        }
        ChatUtil.sendRaw(player, placeholders(text, player, name));
    }

    /**
     * Титульный заголовок через SPacketTitle. Таймы — в тиках (20 = 1 секунда).
     * Формат текста: «ТИТУЛ» либо «ТИТУЛ|подзаголовок» — символ {@code |}
     * разделяет две строки.
     * Переменные %name% / %money% / %player% ... подставляются, цвета
     * &amp;-кодами.
     */
    public static void title(EntityPlayerMP player, String text, @Nullable String name,
                             int fadeIn, int stay, int fadeOut) {
        if (player == null || player.field_71135_a == null || text == null || text.trim().isEmpty()) {
            return;
        }
        String full = placeholders(text, player, name);
        // The text is split at the first bar only: "A|B|C" gives the title "A" and the subtitle
        // "B|C", and "|x" gives an empty title with the subtitle "x".
        int bar = full.indexOf('|');
        String title = bar >= 0 ? full.substring(0, bar) : full;
        String sub = bar >= 0 ? full.substring(bar + 1) : "";
        // тайминги первым пакетом, подзаголовок — до самого заголовка
        player.field_71135_a.func_147359_a(new SPacketTitle(fadeIn, stay, fadeOut));
        // A blank subtitle is not sent at all. The title packet below is still sent even when the
        // title part is empty.
        if (!sub.trim().isEmpty()) {
            player.field_71135_a.func_147359_a(new SPacketTitle(
                    SPacketTitle.Type.SUBTITLE, new TextComponentString(ChatUtil.color(sub))));
        }
        player.field_71135_a.func_147359_a(new SPacketTitle(
                SPacketTitle.Type.TITLE, new TextComponentString(ChatUtil.color(title))));
    }

    /**
     * Звук по идентификатору. Возвращает, был ли воспроизведён.
     */
    public static boolean sound(EntityPlayerMP player, String soundId, float volume, float pitch) {
        // Failures return false instead of throwing, so a caller can tell whether the sound was
        // actually played.
        if (player == null || player.field_71135_a == null || soundId == null || soundId.trim().isEmpty()) {
            return false;
        }
        SoundEvent sound;
        // Building the ResourceLocation can throw on a malformed id; that case and an id with no
        // registry entry both return false.
        try {
            sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(soundId.trim()));
        } catch (Exception bad) {
            return false;
        }
        if (sound == null) {
            return false;
        }
        // The packet is sent only to this player, at their current position, in the MASTER
        // category, so no one else hears it.
        player.field_71135_a.func_147359_a(new SPacketSoundEffect(sound, SoundCategory.MASTER,
                player.field_70165_t, player.field_70163_u, player.field_70161_v, volume, pitch));
        return true;
    }

    /**
     * Серверная команда от имени сервера. {@code name} подставляется в
     * плейсхолдер %name%. Ошибки пишутся в лог.
     */
    public static void serverCommand(String command, @Nullable EntityPlayerMP player, @Nullable String name) {
        MinecraftServer server = PlayerUtil.server();
        if (server == null || command == null) {
            return;
        }
        // The command is trimmed before placeholders are filled in, so surrounding spaces cannot
        // hide a leading slash; the player may be null, in which case only %day% and %name% are
        // filled in.
        String c = placeholders(command.trim(), player, name);
        // Exactly one leading slash is removed: "//tp" becomes "/tp". A command that is only "/"
        // ends up empty and is skipped below.
        if (c.startsWith("/")) {
            c = c.substring(1);
        }
        if (c.isEmpty()) {
            return;
        }
        // Any Throwable from the command is logged with the command text rather than passed up, so
        // a broken command cannot interrupt the caller.
        try {
            server.func_71187_D().func_71556_a(server, c);
        } catch (Throwable t) {
            DraraRia.LOG.error("Команда «{}» упала", c, t);
        }
    }
}
