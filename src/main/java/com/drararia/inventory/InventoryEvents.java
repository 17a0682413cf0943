package com.drararia.inventory;

import com.drararia.config.ConfigHooks;
import com.drararia.util.PlayerUtil;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/**
 * Дёргаем повторную проверку групп в трёх ключевых точках:
 *  - смена измерения;
 *  - возрождение после смерти;
 *  - вход на сервер.
 * Все три идут на HIGHEST, чтобы группы обновились раньше остальных обработчиков.
 */
public class InventoryEvents {

    /**
     * Registered once per instance; each new instance adds another config listener.
     */
    public InventoryEvents() {
        // При изменении конфига группы перепроверяются у всех игроков онлайн сразу,
        // не только при смене измерения.
        ConfigHooks.onChange(new Runnable() {
            @Override
            public void run() {
                for (EntityPlayerMP p : PlayerUtil.allOnline()) InventoryGroups.check(p);
            }
        });
    }

    /**
     * HIGHEST priority runs the group check before other handlers of the same event see the
     * player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only server-side players are checked; client-side player events are ignored.
        if (event.player instanceof EntityPlayerMP) InventoryGroups.check((EntityPlayerMP) event.player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.player instanceof EntityPlayerMP) InventoryGroups.check((EntityPlayerMP) event.player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.player instanceof EntityPlayerMP) InventoryGroups.check((EntityPlayerMP) event.player);
    }
}
