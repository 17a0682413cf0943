/*
 * Forwards Forge player events on the server to the developer-mode hooks in DevEvents, to the
 * handler lists in Features, and chat to TileLogic. Login, logout and dimension change reach the
 * JOIN, LEAVE and DIM lists in Features; logout, respawn, death and dimension change each fire a
 * named DevEvents hook. Each handler ignores any player that is not an EntityPlayerMP.
 * Features.init registers the instance on the Forge bus.
 */
package com.drararia.v2;

import com.drararia.auth.AuthManager;
import com.drararia.dev.DevEvents;
import com.drararia.dev.DevManager;
import com.drararia.dev.TileLogic;
import com.drararia.world.WorldNames;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/**
 * События игроков ядра 2.0; рассылка обработчикам идёт через {@link Features}.
 */
public class FeatureEvents {

    /**
     * LOW priority runs this after listeners at normal or higher priority on the bus.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP p = (EntityPlayerMP) event.player;
        // Игрок, ещё не прошедший вход по паролю, в режиме разработчика не инициализируется.
        if (!AuthManager.isPending(p)) DevManager.onJoin(p);
        // The JOIN handlers run for every logged-in player, including one still pending a password
        // login.
        Features.onPlayerJoin(p);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.player instanceof EntityPlayerMP) {
            // The order is the leave hook, then DevManager.forget, then the LEAVE handlers, and
            // the same player object goes to all three.
            DevEvents.fire("leave", (EntityPlayerMP) event.player, null);
            DevManager.forget(event.player.func_110124_au());
            Features.onPlayerLeave((EntityPlayerMP) event.player);
        }
    }

    /** Блок-программа ловит сообщение в чате. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onChat(ServerChatEvent event) {
        // LOW priority gives listeners at higher priority the chance to cancel the message first,
        // and a cancelled message never reaches logic blocks.
        if (!event.isCanceled() && event.getPlayer() != null) {
            TileLogic.onChat(event.getPlayer(), event.getMessage());
        }
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.player instanceof EntityPlayerMP) DevEvents.fire("respawn", (EntityPlayerMP) event.player, null);
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        // Fires only for players, and only when field_72995_K of the entity's world is false;
        // other living deaths pass through untouched.
        if (event.getEntity() instanceof EntityPlayerMP && !event.getEntity().field_70170_p.field_72995_K) {
            DevEvents.fire("death", (EntityPlayerMP) event.getEntity(), null);
        }
    }

    @SubscribeEvent
    public void onDim(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.player instanceof EntityPlayerMP) {
            // The hook gets the name that WorldNames gives for toDim, the dimension being entered,
            // and the DIM handlers run after it.
            DevEvents.fire("world_enter", (EntityPlayerMP) event.player, WorldNames.nameOf(event.toDim));
            Features.onPlayerChangeDim((EntityPlayerMP) event.player);
        }
    }
}
