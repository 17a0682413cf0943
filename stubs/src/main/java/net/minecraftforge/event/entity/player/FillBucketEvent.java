// Stand-in for Forge 1.12.2's FillBucketEvent: only what the mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.Event;

/** A player uses a bucket on a block; cancelling stops it. */
@Event.Cancelable
@Event.HasResult
public class FillBucketEvent extends PlayerEvent {
    private final ItemStack emptyBucket;
    private final World world;
    private final RayTraceResult target;

    public FillBucketEvent(EntityPlayer player, ItemStack emptyBucket, World world, RayTraceResult target) {
        super(player);
        this.emptyBucket = emptyBucket;
        this.world = world;
        this.target = target;
    }

    public ItemStack getEmptyBucket() {
        return emptyBucket;
    }

    public World getWorld() {
        return world;
    }

    /** What the bucket points at; may be null. */
    public RayTraceResult getTarget() {
        return target;
    }
}
