// Stand-in for Minecraft 1.12.2's SPacketSoundEffect: only what the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;

public class SPacketSoundEffect implements Packet<INetHandler> {
    private final SoundEvent sound;
    private final SoundCategory category;
    private final double x, y, z;
    private final float volume, pitch;

    /**
     * Minecraft rejects a null sound and stores coordinates as ints times eight.
     */
    public SPacketSoundEffect(SoundEvent sound, SoundCategory category, double x, double y, double z, float volume, float pitch) {
        this.sound = sound;
        this.category = category;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
    }
}
