/*
 * Registers a low-priority login handler that passes each logging-in EntityPlayerMP to
 * DatesManager.check for the date-gift check.
 */
package com.drararia.dates;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/** Подарки за значимые даты — проверка при каждом входе игрока. */
public class DatesEvents {

    @SubscribeEvent(priority = EventPriority.LOW)
    public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.player instanceof EntityPlayerMP) DatesManager.check((EntityPlayerMP) e.player);
    }
}
