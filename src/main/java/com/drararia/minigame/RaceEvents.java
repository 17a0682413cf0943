/*
 * Arena rules as Forge event handlers. Right-clicking an ender chest inside a race arena dimension
 * is cancelled, with an action-bar notice. Every server-side player logout is forwarded to
 * RaceManager, which decides what leaving means.
 */
package com.drararia.minigame;

import com.drararia.util.ChatUtil;

import net.minecraft.block.BlockEnderChest;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/** Правила арены гонки: эндер-сундуки запрещены, выход игрока передаётся RaceManager. */
public class RaceEvents {

    @SubscribeEvent
    public void onInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getWorld().field_72995_K) return;
        // RaceArena.isArena recognises race instances by their owner prefix; other dimensions are
        // left alone.
        if (!RaceArena.isArena(event.getWorld().field_73011_w.getDimension())) return;
        if (event.getWorld().func_180495_p(event.getPos()).func_177230_c() instanceof BlockEnderChest) {
            // Cancelled for any player; only the notice requires a server player.
            event.setCanceled(true);
            if (event.getEntityPlayer() instanceof EntityPlayerMP)
                ChatUtil.actionBar(event.getEntityPlayer(), "&cНа арене эндер-сундук закрыт");
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server players are forwarded.
        if (event.player instanceof EntityPlayerMP)
            RaceManager.onLogout((EntityPlayerMP) event.player);
    }
}
