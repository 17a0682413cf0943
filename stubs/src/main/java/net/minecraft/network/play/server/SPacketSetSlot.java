// Stand-in for Minecraft 1.12.2's SPacketSetSlot: only what the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.item.ItemStack;
import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;

public class SPacketSetSlot implements Packet<INetHandler> {
    private final int windowId;
    private final int slot;
    private final ItemStack item;

    public SPacketSetSlot(int windowId, int slot, ItemStack item) {
        this.windowId = windowId;
        this.slot = slot;
        this.item = item.func_77946_l();
    }
}
