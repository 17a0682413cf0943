// Stand-in for Forge 1.12.2's WorldEvent: only what the mod calls.
package net.minecraftforge.event.world;

import net.minecraft.entity.EnumCreatureType;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.Event;

public class WorldEvent extends Event {
    private final World world;

    public WorldEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public static class Load extends WorldEvent {
        public Load(World world) {
            super(world);
        }
    }

    public static class Unload extends WorldEvent {
        public Unload(World world) {
            super(world);
        }
    }

    public static class Save extends WorldEvent {
        public Save(World world) {
            super(world);
        }
    }

    /** Mobs of a type may spawn near pos; cancelling allows none. */
    @Event.Cancelable
    public static class PotentialSpawns extends WorldEvent {
        private final EnumCreatureType type;
        private final BlockPos pos;

        /**
         * Holds no spawn list, unlike Forge's PotentialSpawns, whose getList() gives the entries
         * that handlers may edit.
         */
        public PotentialSpawns(World world, EnumCreatureType type, BlockPos pos) {
            super(world);
            this.type = type;
            this.pos = pos;
        }

        public EnumCreatureType getType() {
            return type;
        }

        public BlockPos getPos() {
            return pos;
        }
    }
}
