// Stand-in for Minecraft 1.12.2's SPacketEntityVelocity: only what the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.entity.Entity;
import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;

public class SPacketEntityVelocity implements Packet<INetHandler> {
    private final int entityID;
    private final double motionX, motionY, motionZ;

    public SPacketEntityVelocity(Entity entity) {
        this.entityID = entity.func_145782_y();
        // Unlike Minecraft, there is no ±3.9 clamp and no ×8000 int scaling.
        this.motionX = entity.field_70159_w;
        this.motionY = entity.field_70181_x;
        this.motionZ = entity.field_70179_y;
    }
}
