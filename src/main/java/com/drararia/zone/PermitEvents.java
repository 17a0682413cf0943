package com.drararia.zone;

import com.drararia.item.ItemPermitWand;
import com.drararia.util.PlayerUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Builder Permit runtime:
 *  - While a player in Adventure mode holds the permit wand near a zone the wand
 *    permits, they are granted the edit capability.
 *  - Moving away, dropping the wand or leaving Adventure mode revokes it.
 *  - Players holding the grant cannot place blocks.
 */
public class PermitEvents {

    /**
     * Grants are held in memory only, so they are lost on restart. forget removes entries so
     * players who leave do not keep one.
     */
    private static final Set<UUID> GRANTED = new HashSet<UUID>();

    /** Server tick counter; grants are re-evaluated every 5 ticks. */
    private int tick;

    /**
     * The grid samples only every third block, so a zone smaller than 3 blocks on an axis can fall
     * between sample points.
     */
    private static boolean nearPermitted(EntityPlayerMP p) {
        BlockPos base = p.func_180425_c();
        // sample a 5×3×5 grid around the player at 3-block spacing
        for (int dx = -6; dx <= 6; dx += 3)
            for (int dy = -3; dy <= 4; dy += 3)
                for (int dz = -6; dz <= 6; dz += 3) {
                    Zone z = ZoneManager.at(p.field_71093_bK, base.func_177982_a(dx, dy, dz));
                    if (z != null && ItemPermitWand.permits(p, z)) return true;
                }
        return false;
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // The counter increments only on END phases, so grants change at most once every 5 server
        // ticks.
        if (event.phase != TickEvent.Phase.END || ++tick % 5 != 0) return;
        for (EntityPlayerMP p : PlayerUtil.allOnline()) {
            boolean adventure = p.field_71134_c.func_73081_b() == GameType.ADVENTURE;
            // isEmpty is checked before the 75-point nearPermitted scan so the scan is skipped
            // when there are no zones.
            boolean want = adventure && ItemPermitWand.holds(p) && !ZoneManager.isEmpty() && nearPermitted(p);
            boolean has = GRANTED.contains(p.func_110124_au());
            if (want && !has) {
                GRANTED.add(p.func_110124_au());
                // The capability flag has no effect until sent. The call that follows pushes the
                // updated abilities to the client.
                p.field_71075_bZ.field_75099_e = true;
                p.func_71016_p();
            } else if (!want && has) {
                // only reset the capability while the player is still in Adventure mode
                GRANTED.remove(p.func_110124_au());
                // If the player has already switched game mode, the new mode owns the capability
                // flag and it is left untouched here.
                if (p.field_71134_c.func_73081_b() == GameType.ADVENTURE) {
                    p.field_71075_bZ.field_75099_e = false;
                    p.func_71016_p();
                }
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPlace(BlockEvent.PlaceEvent event) {
        EntityPlayer p = event.getPlayer();
        if (p == null) return;
        // Highest priority cancels the placement before lower-priority handlers act on it.
        if (GRANTED.contains(p.func_110124_au())) event.setCanceled(true);   // permit holders never place
    }

    /** Forgets a player's permit grant. */
    public static void forget(UUID player) { GRANTED.remove(player); }
}
