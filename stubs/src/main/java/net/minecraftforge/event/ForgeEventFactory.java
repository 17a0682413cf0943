// Stand-in for Forge 1.12.2's ForgeEventFactory: only what the mod calls.
package net.minecraftforge.event;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.world.BlockEvent;

public class ForgeEventFactory {
    /** Posts a PlaceEvent for a block the player has just set; the caller checks isCanceled(). */
    public static BlockEvent.PlaceEvent onPlayerBlockPlace(EntityPlayer player, BlockSnapshot blockSnapshot,
                                                          EnumFacing direction, EnumHand hand) {
        BlockEvent.PlaceEvent event = new BlockEvent.PlaceEvent(blockSnapshot,
                player.field_70170_p.func_180495_p(blockSnapshot.getPos().func_177972_a(direction.func_176734_d())),
                player, hand);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }
}
