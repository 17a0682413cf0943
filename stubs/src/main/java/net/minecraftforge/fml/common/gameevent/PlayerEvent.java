// Stand-in for Forge 1.12.2's FML PlayerEvent: only what the mod calls.
package net.minecraftforge.fml.common.gameevent;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.eventhandler.Event;

public class PlayerEvent extends Event {
    public final EntityPlayer player;

    public PlayerEvent(EntityPlayer player) {
        this.player = player;
    }

    public static class ItemCraftedEvent extends PlayerEvent {
        /** The crafted stack; handlers may shrink it. */
        public final ItemStack crafting;

        /**
         * Carries no craftMatrix, unlike FML's ItemCraftedEvent, which also holds the crafting
         * grid's inventory.
         */
        public ItemCraftedEvent(EntityPlayer player, ItemStack crafting) {
            super(player);
            this.crafting = crafting;
        }
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(EntityPlayer player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(EntityPlayer player) {
            super(player);
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        private final boolean endConquered;

        public PlayerRespawnEvent(EntityPlayer player, boolean endConquered) {
            super(player);
            this.endConquered = endConquered;
        }

        /** True when the player came back from the End by its exit portal. */
        public boolean isEndConquered() {
            return endConquered;
        }
    }

    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        public final int fromDim;
        public final int toDim;

        public PlayerChangedDimensionEvent(EntityPlayer player, int fromDim, int toDim) {
            super(player);
            this.fromDim = fromDim;
            this.toDim = toDim;
        }
    }
}
