// Stand-in for Minecraft 1.12.2's SPacketWorldBorder: only what the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.world.border.WorldBorder;

public class SPacketWorldBorder implements Packet<INetHandler> {
    public enum Action {
        SET_SIZE, LERP_SIZE, SET_CENTER, INITIALIZE, SET_WARNING_TIME, SET_WARNING_BLOCKS;
    }

    private final Action action;
    private final double centerX, centerZ, diameter, targetSize;
    private final int warningTime, warningDistance;

    /**
     * Minecraft also records the time left to reach the target size and the maximum size.
     */
    public SPacketWorldBorder(WorldBorder border, Action action) {
        this.action = action;
        this.centerX = border.func_177731_f();
        this.centerZ = border.func_177721_g();
        this.diameter = border.func_177741_h();
        this.targetSize = border.func_177751_j();
        this.warningTime = border.func_177740_p();
        this.warningDistance = border.func_177748_q();
    }
}
