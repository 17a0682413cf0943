/*
 * Lets server code take a player's next chat line as input. ask stores a callback with a 60-second
 * deadline in one static map keyed by the player's UUID. Handler.onChat takes that entry out on
 * the player's next chat message, cancels the chat event and passes the trimmed text to the
 * callback. isWaiting and cancel read and clear the same map, and a second ask for the same player
 * replaces the earlier callback.
 */
package com.drararia.menu;

import com.drararia.util.ChatUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Текстовый ввод через чат: следующую реплику игрока перехватывает callback,
 *  оригинальное сообщение не публикуется. "отмена" отменяет ввод. */
public final class ChatPrompt {

    public interface Callback {
        void accept(EntityPlayerMP player, String message);
    }

    /**
     * expires is an absolute System.currentTimeMillis() value, and an entry past it stays in the
     * map until the player's next message or cancel removes it.
     */
    private static class Pending {
        Callback callback;
        long expires;
    }

    private static final Map<UUID, Pending> WAITING = new HashMap<>();

    private ChatPrompt() {
    }

    /** Запросить текстовый ввод. callback вызовется с набранной строкой. */
    public static void ask(EntityPlayerMP player, String prompt, Callback callback) {
        Pending pending = new Pending();
        pending.callback = callback;
        // Asked at time T ms, the prompt accepts input up to T + 60000.
        pending.expires = System.currentTimeMillis() + 60_000L;
        WAITING.put(player.func_110124_au(), pending);
        player.func_71053_j();
        ChatUtil.send(player, prompt);
        ChatUtil.send(player, "&7Напиши значение в чат. &f\u043e\u0442\u043c\u0435\u043d\u0430 &7- чтобы отменить.");
    }

    public static void cancel(EntityPlayerMP player) {
        WAITING.remove(player.func_110124_au());
    }

    public static boolean isWaiting(EntityPlayerMP player) {
        Pending pending = WAITING.get(player.func_110124_au());
        return pending != null && System.currentTimeMillis() < pending.expires;
    }

    public static class Handler {
        @SubscribeEvent
        public void onChat(ServerChatEvent event) {
            EntityPlayerMP player = event.getPlayer();
            if (player == null) {
                return;
            }
            Pending pending = WAITING.get(player.func_110124_au());
            if (pending == null) {
                return;
            }
            // The entry is removed before the expiry and cancel-word checks, so an expired or
            // cancelled prompt still swallows exactly this one message, and the following message
            // is ordinary chat again.
            WAITING.remove(player.func_110124_au());
            event.setCanceled(true);
            // The comparison is strict, so a message at exactly the deadline still reaches the
            // callback, even though isWaiting already reports false at that instant.
            if (System.currentTimeMillis() > pending.expires) {
                ChatUtil.send(player, "&eВремя ввода истекло.");
                return;
            }
            String message = event.getMessage() == null ? "" : event.getMessage().trim();
            if (message.equalsIgnoreCase("отмена") || message.equalsIgnoreCase("cancel")) {
                ChatUtil.send(player, "&eОтменено.");
                return;
            }
            // Anything the callback throws is shown to the player as text and does not leave the
            // chat handler.
            try {
                pending.callback.accept(player, message);
            } catch (Throwable throwable) {
                ChatUtil.send(player, "&cОшибка: " + throwable);
            }
        }
    }
}
