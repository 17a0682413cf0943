// Stand-in for Minecraft 1.12.2's SPacketOpenWindow: only what the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.util.text.ITextComponent;

public class SPacketOpenWindow implements Packet<INetHandler> {
    private final int windowId;
    private final String inventoryType;
    private final ITextComponent windowTitle;
    private final int slotCount;

    public SPacketOpenWindow(int windowId, String inventoryType, ITextComponent windowTitle, int slotCount) {
        this.windowId = windowId;
        this.inventoryType = inventoryType;
        this.windowTitle = windowTitle;
        this.slotCount = slotCount;
    }
}
