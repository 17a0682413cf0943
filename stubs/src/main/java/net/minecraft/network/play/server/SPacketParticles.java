// Stand-in for Minecraft 1.12.2's SPacketParticles: only what the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.util.EnumParticleTypes;

public class SPacketParticles implements Packet<INetHandler> {
    private final EnumParticleTypes particleType;
    private final boolean longDistance;
    private final float xCoord, yCoord, zCoord;
    private final float xOffset, yOffset, zOffset;
    private final float particleSpeed;
    private final int particleCount;
    private final int[] particleArguments;

    public SPacketParticles(EnumParticleTypes particleType, boolean longDistance, float x, float y, float z,
                            float xOffset, float yOffset, float zOffset, float speed, int count, int... arguments) {
        this.particleType = particleType;
        this.longDistance = longDistance;
        this.xCoord = x;
        this.yCoord = y;
        this.zCoord = z;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.zOffset = zOffset;
        this.particleSpeed = speed;
        this.particleCount = count;
        this.particleArguments = arguments;
    }
}
