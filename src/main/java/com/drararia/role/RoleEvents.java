/*
 * Ties roles to the player's session: login syncs the player's roles, logout drops their Xaero
 * teleport state and selections, and chat messages get the role's chat prefix in front when the
 * config enables it.
 */
package com.drararia.role;

import com.drararia.config.EcoConfig;
import com.drararia.util.ChatUtil;
import com.drararia.util.Selection;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/** Синхронизация ролей при входе, очистка данных при выходе и префикс роли в чате. */
public class RoleEvents {

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are synced.
        if (event.player instanceof EntityPlayerMP) RoleManager.sync((EntityPlayerMP) event.player);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        XaeroTp.forget(event.player.func_110124_au());
        Selection.clearAll(event.player.func_110124_au());
    }

    /** Низкий приоритет: префикс добавляется после обработчиков с обычным приоритетом. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onChat(ServerChatEvent event) {
        if (!EcoConfig.rolesChatPrefix || event.getPlayer() == null || event.getComponent() == null) return;
        String prefix = RoleManager.chatPrefix(event.getPlayer().func_110124_au());
        // No prefix leaves the message untouched.
        if (prefix.isEmpty()) return;

        // The §r reset keeps the prefix colour from carrying over into the original message, which
        // is appended after it.
        ITextComponent line = new TextComponentString(ChatUtil.color(prefix) + "§r ");
        line.func_150257_a(event.getComponent());
        event.setComponent(line);
    }
}
