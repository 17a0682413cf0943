/*
 * Connects Forge events to checkpoints and fill jobs: a player's death records the dimension, a
 * normal respawn schedules the checkpoint teleport one tick later, and logging out cancels the
 * player's fill jobs.
 */
package com.drararia.content;

import com.drararia.server.ServerTasks;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/**
 * Чекпоинты: смерть запоминает dim, возрождение — телепорт (отложенно,
 * через тик). На выходе игрока отменяются его задания заполнения.
 */
public class ContentEvents {

    /**
     * Lowest priority, plus the cancel check, means only deaths that no other handler cancelled
     * are recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntityLiving() instanceof EntityPlayerMP) {
            Checkpoints.onDeath((EntityPlayerMP) event.getEntityLiving());
        }
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawns after the End is conquered are skipped, so leaving the End never sends the
        // player to a checkpoint.
        if (event.isEndConquered() || !(event.player instanceof EntityPlayerMP)) {
            return;
        }
        final EntityPlayerMP player = (EntityPlayerMP) event.player;
        // The teleport waits one tick; by the time it runs, the player may have left or died
        // again, which the check below covers.
        ServerTasks.later(1, new Runnable() {
            @Override
            public void run() {
                // The teleport is skipped when the player has no field_71135_a or func_70089_S is
                // false; the death entry then stays until the next respawn.
                if (player.field_71135_a != null && player.func_70089_S()) {
                    Checkpoints.onRespawn(player);
                }
            }
        });
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        FillJobs.cancel(event.player.func_110124_au());
    }
}
